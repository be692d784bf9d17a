/*
 * Binds a JSONArray into grid cells using the same layout_gridmain as GridAdapter, but fills only
 * the count and the name. The icon is left as the layout defines it. setList swaps the array, and
 * the caller must then notify the adapter.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridAdapterBrief extends BaseAdapter {

    private LayoutInflater inflater;
    private JSONArray list;

    public GridAdapterBrief(Context context, JSONArray list) {

        this.inflater = LayoutInflater.from(context);
        this.list = list;

    }

    @Override
    public int getCount() {
        // A null list yields an empty grid instead of a failure.
        if (list == null)
            return 0;
        return list.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return list.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new cell is inflated for every position; convertView is not reused.
        convertView = inflater.inflate(R.layout.layout_gridmain, null);
        TextView tv_head = (TextView) convertView.findViewById(R.id.tv_head);
        try {
            JSONObject obj = (JSONObject) this.list.get(position);
            // obj.get throws JSONException when size is missing. That also skips setting the name,
            // because both steps share one try block.
            java.lang.Object size = obj.get("size");
            if (size != null && tv_head != null) {
                tv_head.setText(size.toString());
            }
            TextView tv_bottom = (TextView) convertView
                    .findViewById(R.id.tv_bottom);
            if (tv_bottom != null) {
                tv_bottom.setText(obj.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

}
