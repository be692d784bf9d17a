package com.talvidor.crmv.adapter;

import android.content.Context;

import com.talvidor.crmv.main.ManagerGridAdapter;

import java.util.List;

/** The date-range choices of the list filter pop-up (today, this week, …, custom): the same option grid as the portal cards'. */
public class ListPopDateGridAdapter extends ManagerGridAdapter {
    public ListPopDateGridAdapter(Context context, List<String> data) {
        super(context, data);
    }
}
