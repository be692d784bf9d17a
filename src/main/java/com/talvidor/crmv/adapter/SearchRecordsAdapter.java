package com.talvidor.crmv.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The saved server addresses, newest first, one per row. */
public class SearchRecordsAdapter extends ArrayAdapter<String> {
    public SearchRecordsAdapter(Context context, List<String> records) {
        super(context, android.R.layout.simple_list_item_1, records);
    }
}
