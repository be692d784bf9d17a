/*
 * Shows a list of strings as grid buttons and marks the chosen ones. A fresh cell is inflated for
 * each position. A position is highlighted when it appears among the values of selectList, and the
 * keys are not consulted. Callers share that map through setSelectList and getSelectList.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 二级菜单选择区的GridView TextView
 */
public class ListPopGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private int selection;
    private List<String> data;
    /**
     * Highlighting is decided by values, so a map holding 0 mapped to 3 highlights the fourth
     * cell.
     */
    private Map<Integer, Integer> selectList = new HashMap<>();

    public ListPopGridAdapter(Context context, List<String> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Requires data to be non-null.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is always replaced, so each bind starts from the layout's initial state.
        convertView = inflater.inflate(R.layout.layout_managergrif, parent, false);
        TextView item_button = (TextView) convertView.findViewById(R.id.item_button);
        item_button.setText(data.get(position));
        if (selectList.containsValue(position)) {
            item_button.setBackgroundResource(R.drawable.btn_select);
            item_button.setTextColor(Color.rgb(0xfc, 0x86, 0x63));
        } else {
            item_button.setBackgroundResource(R.drawable.btn_manager);
            item_button.setTextColor(Color.rgb(0x00, 0x00, 0x00));
        }
        return convertView;
    }

    public void setSelection(int position) {
        selection = position;
    }

    /**
     * Replaces the backing list reference; the grid reflects it on the next refresh.
     */
    public void setList(List<String> data) {
        this.data = data;
    }

    public List<String> getList() {
        return data;
    }

    /**
     * 设置选择项
     *
     * @param list
     */
    public void setSelectList(Map<Integer, Integer> list) {
        // Stores the caller's map itself, so later changes to it show on the next bind.
        this.selectList = list;
    }

    /**
     * 获取选择项
     *
     * @return
     */
    public Map<Integer, Integer> getSelectList() {
        return selectList;
    }
}
