package com.talvidor.crmv.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The attendance states a roll-call row can take, one per line. */
public class RollCallListAdapter extends ArrayAdapter<String> {
    public RollCallListAdapter(Context context, List<String> options) {
        super(context, android.R.layout.simple_list_item_1, options);
    }
}
