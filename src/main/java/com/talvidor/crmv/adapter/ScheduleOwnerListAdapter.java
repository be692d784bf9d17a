package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.model.ScheduleOwnerListItemModel;

import java.util.List;

/** The employees the schedule can be filtered by: name over department. */
public class ScheduleOwnerListAdapter extends ArrayAdapter<ScheduleOwnerListItemModel> {
    private final int resource;

    public ScheduleOwnerListAdapter(Context context, int resource, List<ScheduleOwnerListItemModel> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ScheduleOwnerListItemModel model = getItem(position);
        ((TextView) convertView.findViewById(R.id.owner_title)).setText(model.getTitle());
        ((TextView) convertView.findViewById(R.id.owner_subtitle)).setText(model.getSubtitle());
        return convertView;
    }
}
