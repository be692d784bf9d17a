package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/** The rows of the multi-select list: one checkable label each; row ids are the positions, which the list's checked ids are read as. */
public class MultipleLvAdapter extends BaseAdapter {
    private final List<String> data;
    private final List<Integer> isSelected;
    private final Context context;

    public MultipleLvAdapter(List<String> data, List<Integer> isSelected, Context context) {
        this.data = data;
        this.isSelected = isSelected;
        this.context = context;
    }

    @Override public int getCount() { return data.size(); }
    @Override public Object getItem(int position) { return data.get(position); }
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return true; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        ((CheckedTextView) convertView).setText(data.get(position));
        return convertView;
    }
}
