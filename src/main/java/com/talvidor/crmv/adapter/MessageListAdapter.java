/*
 * Lists message records with their subject, content, a read or unread label and a formatted
 * creation time. Rows are recycled: the ViewHolder built at inflation is kept as the view's tag,
 * and all four texts are rewritten on each bind.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.model.MessageModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息列表的adapter
 */
public class MessageListAdapter extends BaseAdapter {
    /**
     * 消息项的集合
     */
    public List<MessageModel.DataBean> data = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Keeps the caller's list by reference, so edits to it appear once the adapter is refreshed.
     */
    public MessageListAdapter(Context context, List<MessageModel.DataBean> msgs) {
        this.inflater = LayoutInflater.from(context);
        this.data = msgs;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, although getItem and getView index data directly.
        return data == null ? 0 : data.size();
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
        ViewHolder holder;
        // The record is fetched before the view check because both branches bind from it.
        MessageModel.DataBean dataBean = data.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.messageitem, null);
            holder = new ViewHolder();
            holder.tittle = (TextView) convertView.findViewById(R.id.message_item_tittle);
            holder.content = (TextView) convertView.findViewById(R.id.message_item_content);
            holder.flag = (TextView) convertView.findViewById(R.id.message_item_flag);
            holder.time = (TextView) convertView.findViewById(R.id.message_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each of the four views is set on every call, the time included even when its parse
        // fails, so a recycled view carries nothing over from the previous message.
        holder.tittle.setText(dataBean.getSubject()); // 标题
        holder.content.setText(dataBean.getContent());

        // The label depends only on isIsRead: true shows the read label, false the unread one.
        boolean isRead = dataBean.isIsRead();  // 已读/未读
        if (isRead) {
            holder.flag.setText("已读");
        } else {
            holder.flag.setText("未读");
        }

        String dateCreated = dataBean.getDateCreated();

        // The creation time is parsed with Global.UTCFORMAT and shown in Global.TIMEFORMAT. When
        // parsing fails the time text is cleared.
        try {
            Date created = Global.UTCFORMAT.parse(dateCreated);
            holder.time.setText(Global.TIMEFORMAT.format(created));
        } catch (ParseException e) {
            holder.time.setText("");
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Cached child views of a message row, stored as its tag.
     */
    public static class ViewHolder {
        public TextView tittle;
        public TextView content;
        public TextView flag;
        public TextView time;
    }
}
