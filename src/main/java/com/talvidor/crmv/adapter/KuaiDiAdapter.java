/*
 * Lists KuaiDiBean entries as rows of time and text from layout_list_kuaidi. The first entry is
 * marked with a distinct circle and green text. The constructor keeps the caller's list by
 * reference, so changes to it appear once the adapter is notified.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.KuaiDiBean;

import java.util.ArrayList;
import java.util.List;

public class KuaiDiAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The constructor replaces this initial list with the caller's, which must not be null because
     * getCount calls size on it.
     */
    private List<KuaiDiBean> data = new ArrayList<KuaiDiBean>();

    public KuaiDiAdapter(Context context, List<KuaiDiBean> list) {
        inflater = LayoutInflater.from(context);
        this.data = list;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating anew for each position matters here. Only position 0 sets a text color, and a
        // recycled view would otherwise carry that green onto later rows.
        convertView = inflater.inflate(R.layout.layout_list_kuaidi, null);
        KuaiDiBean bean = data.get(position);
        TextView time = (TextView) convertView.findViewById(R.id.adapter_kuaidi_time);
        TextView content = (TextView) convertView.findViewById(R.id.adapter_kuaidi_content);
        ImageView circle = (ImageView) convertView.findViewById(R.id.circle_kuaidi);
        time.setText(bean.getTime());
        content.setText(bean.getContext());
        // Position 0 gets circle_background_first with time and content colored rgb(30, 161, 20).
        // Every other row gets circle_background_normal and the layout's own text color.
        if (position == 0) {
            circle.setImageResource(R.drawable.circle_background_first);
            content.setTextColor(Color.rgb(30, 161, 20));
            time.setTextColor(Color.rgb(30, 161, 20));
        } else {
            circle.setImageResource(R.drawable.circle_background_normal);
        }
        return convertView;
    }
}
