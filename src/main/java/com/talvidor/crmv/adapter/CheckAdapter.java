package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/** The fields the list search can look in, one row each; the chosen one is checked. */
public class CheckAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> data;
    private int selection = -1;

    public CheckAdapter(Context context, List<String> data) {
        this.context = context;
        this.data = data;
    }

    @Override public int getCount() { return data.size(); }
    @Override public Object getItem(int position) { return data.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        CheckedTextView text = (CheckedTextView) convertView;
        text.setText(data.get(position));
        text.setChecked(position == selection);
        return convertView;
    }

    public void setSelection(int position) { selection = position; }
}
