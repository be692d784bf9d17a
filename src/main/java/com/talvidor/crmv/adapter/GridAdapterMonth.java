/*
 * Renders a JSONArray into layout_gridmonth cells with a count, a name, and a month comparison
 * made of a proportion text and a colored arrow. Unlike CustomPortalAdapter, it never hides the
 * comparison strip. It applies proportion and upDown independently, so both can show at once.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridAdapterMonth extends BaseAdapter {

    private LayoutInflater inflater;
    private JSONArray list;

    public GridAdapterMonth(Context context, JSONArray list) {

        this.inflater = LayoutInflater.from(context);
        this.list = list;

    }

    @Override
    public int getCount() {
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

        // A fresh cell per position keeps one entry's arrow color from appearing on another.
        convertView = inflater.inflate(R.layout.layout_gridmonth, null);
        TextView tv_head = (TextView) convertView.findViewById(R.id.tv_head);
        // The month views are looked up inside month_linear rather than on the whole cell.
        LinearLayout linearMonth = (LinearLayout)convertView.findViewById(R.id.month_linear);
        TextView tv_month = (TextView)linearMonth.findViewById(R.id.tv_month);
        TextView img_month = (TextView)linearMonth.findViewById(R.id.img_month);
        try {
            JSONObject obj = (JSONObject) this.list.get(position);
            java.lang.Object size = obj.get("size");
            if (size != null && tv_head != null) {
                tv_head.setText(size.toString());
            }
            TextView tv_bottom = (TextView) convertView
                    .findViewById(R.id.tv_bottom);
            if (tv_bottom != null) {
                tv_bottom.setText(obj.getString("name"));
            }
            // Each key is applied only when present; a missing key leaves that view with the
            // layout's default text.
            if(obj.has("proportion")){
                tv_month.setText(obj.getString("proportion"));
            }
            if(obj.has("upDown")){
                // "up" or "upward" give a red up arrow; "down" or any other value gives a green
                // down arrow.
                if(obj.getString("upDown").startsWith("up")){
                    img_month.setText(R.string.up_arrow);
                    img_month.setTextColor(Color.RED);
                }else{
                    img_month.setText(R.string.down_arrow);
                    img_month.setTextColor(Color.GREEN);
                }
            }
        } catch (JSONException e) {
            // A missing size or name key ends the binding early, leaving the later views at their
            // layout defaults.
            e.printStackTrace();
        }

        return convertView;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

}
