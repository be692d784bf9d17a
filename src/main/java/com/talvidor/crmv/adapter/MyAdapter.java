/*
 * Backs a Spinner with a string array. The closed spinner uses plain rows, and the drop-down uses
 * a separate layout for the entry that is currently selected. The adapter holds the Spinner
 * itself, so getDropDownView can ask for the selected position each time it builds a drop-down
 * row. Both kinds of view are inflated anew on each call.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

public class MyAdapter extends BaseAdapter implements SpinnerAdapter {
    public Context context;
    private String[] str;
    private Spinner spinner;

    public MyAdapter(Context context, String[] str, Spinner spinner) {
        this.context = context;
        this.str = str;
        this.spinner = spinner;
    }

    @Override
    public int getCount() {
        // Requires a non-null array; its length is the number of entries.
        return this.str.length;
    }

    @Override
    public Object getItem(int position) {
        return this.str[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row from the layout's initial state.
        View view = LayoutInflater.from(context).inflate(R.layout.selectfielditem, null);
        TextView textview = (TextView) view.findViewById(R.id.selectfielditem_text);
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);
        textview.setText(str[position]);
        // The first entry is shown greyed out
        if (position == 0)
            textview.setTextColor(context.getResources().getColor(R.color.btn_gray_normal));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        // The comparison uses the spinner's live selection, so the highlighted layout follows a
        // changed selection the next time drop-down rows are built.
        if (spinner.getSelectedItemPosition() == position) {
            view = LayoutInflater.from(context).inflate(R.layout.selectfielditem_selected, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.selectfielditem_unselected, null);
        }
        TextView textview = (TextView) view.findViewById(R.id.selectfielditem_text);
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);
        textview.setText(str[position]);

        return view;
    }

    static class ViewHolder {

    }
}
