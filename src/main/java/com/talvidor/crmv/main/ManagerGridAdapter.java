package com.talvidor.crmv.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import java.util.List;

/** The option buttons of the portal cards' pop-up grids (time range, department...); the selected one is highlighted. */
public class ManagerGridAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<String> data;
    private int selection = -1;

    public ManagerGridAdapter(Context context, List<String> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override public int getCount() { return data.size(); }
    @Override public Object getItem(int position) { return data.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = inflater.inflate(R.layout.layout_managergrif, parent, false);
        TextView item_button = (TextView) convertView.findViewById(R.id.item_button);
        item_button.setText(data.get(position));
        boolean selected = position == selection;
        item_button.setBackgroundResource(selected ? R.drawable.btn_select : R.drawable.btn_manager);
        item_button.setTextColor(selected ? Color.rgb(0xfc, 0x86, 0x63) : Color.BLACK);
        return convertView;
    }

    public void setSelection(int position) { selection = position; }

    public void setList(List<String> data) { this.data = data; }
}
