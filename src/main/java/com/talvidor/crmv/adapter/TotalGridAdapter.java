/*
 * Feeds a grid of module tiles from a list of TotalBean entries: each cell shows the entry's title
 * with its count in parentheses, plus an icon chosen by matching the lowercased module id against
 * fixed names. The adapter reads the list it was given directly, so setList swaps the data but the
 * grid redraws only after the caller notifies the adapter. A null list reports zero cells, but
 * getItem and getView expect a non-null list and a position in range.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.TotalBean;

import java.util.List;

// item 数据适配器
public class TotalGridAdapter extends BaseAdapter {

    /**
     * Backing list, replaced by setList and read on every getCount, getItem and getView call.
     */
    private List<TotalBean> list;
    private final LayoutInflater inflater;
    /**
     * These hold the views of the most recently built cell; each getView call overwrites them, so
     * they are only meaningful inside that call.
     */
    private ImageView mImageView;
    private TextView itemName;

    public TotalGridAdapter(Context context, List<TotalBean> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    public int getCount() {
        // Counting a null list as empty lets the adapter be created before data arrives without
        // the grid failing.
        return list == null ? 0 : list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id changes if the list is reordered or
        // replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 得到view
        convertView = inflater.inflate(R.layout.layout_totalrid_item, null);
        // Both views are looked up in the newly inflated cell, so the label and icon set below
        // belong to this position alone.
        mImageView = (ImageView) convertView.findViewById(R.id.total_gridview_item_image);
        itemName = (TextView) convertView.findViewById(R.id.total_gridview_item_name);
        // 给gridview的Item赋值
        for (int i = 0; i < list.size(); i++) {
            // Each pass reads the entry at position, so the cell always shows that entry's title,
            // count and icon.
            TotalBean totalBean = list.get(position);
            // Lowercasing makes the match case-insensitive, so "Contact" selects the contact icon;
            // a null module id throws a NullPointerException here.
            String moduleId = totalBean.getModuleId().toLowerCase();
            final int num = totalBean.getNum();

            // Title "Contacts" with num 5 gives the label "Contacts(5)".
            itemName.setText(totalBean.getTitle() + "(" + num + ")");

            // The first matching id wins, and an id that matches none leaves whatever image the
            // item layout declares.
            if ("customer_follow".equals(moduleId)) {
                // 客户主页跟进
                mImageView.setImageResource(R.mipmap.totalview_customfollow);

            } else if ("contact".equals(moduleId)) {
                // 联系人
                mImageView.setImageResource(R.mipmap.totalview_contact);

            } else if ("sale_chance".equals(moduleId)) {
                // 销售机会
                mImageView.setImageResource(R.mipmap.totalview_salechance);

            } else if ("contract_order".equals(moduleId)) {
                // 客户备注
                mImageView.setImageResource(R.mipmap.totalview_customerremark);

            } else if ("install_order".equals(moduleId)) {
                // 安装合同
                mImageView.setImageResource(R.mipmap.totalview_installcontract);

            } else if ("remaintain_order".equals(moduleId)) {
                // 维修订单
                mImageView.setImageResource(R.mipmap.totalview_repairorder);

            } else if ("install_task".equals(moduleId)) {
                // 安装任务
                mImageView.setImageResource(R.mipmap.totalview_installask);

            } else if ("maintain_task".equals(moduleId)) {
                // 保养任务
                mImageView.setImageResource(R.mipmap.totalview_remaintask);

            } else if ("repair_task".equals(moduleId)) {
                // 维修任务
                mImageView.setImageResource(R.mipmap.totalview_repairtask);

            } else if ("device_archive".equals(moduleId)) {
                // 设备信息
                mImageView.setImageResource(R.mipmap.total_equipment);

            } else if ("call_in".equals(moduleId)) {
                // 来电
                mImageView.setImageResource(R.mipmap.totalview_callin);

            } else if ("call_out".equals(moduleId)) {
                // 去电
                mImageView.setImageResource(R.mipmap.totalview_callout);

            } else if ("customer_appraise".equals(moduleId)) {
                // 客户评价
                mImageView.setImageResource(R.mipmap.totalview_customer_appraise);

            } else if ("customer".toLowerCase().equals(moduleId)) {
                // 客户
                mImageView.setImageResource(R.mipmap.totalview_customer);

            } else if ("customer_complaints".toLowerCase().equals(moduleId)) {
                // 客户投诉
                mImageView.setImageResource(R.mipmap.totalview_customer_complaints);

            } else if ("customer_revisit".toLowerCase().equals(moduleId)) {
                // 电话回访
                mImageView.setImageResource(R.mipmap.totalview_customer_revisit);

            } else if ("customer_care".toLowerCase().equals(moduleId)) {
                // 客户关怀
                mImageView.setImageResource(R.mipmap.totalview_customer_care);

            } else if ("fare_claims".toLowerCase().equals(moduleId)) {
                // 费用报销
                mImageView.setImageResource(R.mipmap.totalview_fare_claims);

            } else if ("customer_share".toLowerCase().equals(moduleId)) {
                // 客户共享
                mImageView.setImageResource(R.mipmap.totalview_customer_share);

            } else if ("sale_chance_follow".toLowerCase().equals(moduleId)) {
                // 销售机会跟进
                mImageView.setImageResource(R.mipmap.totalview_salechance_follow);

            } else if ("sale_chance_follow".toLowerCase().equals(moduleId)) {
                // 销售机会详情
                mImageView.setImageResource(R.mipmap.totalview_salechance_detail);

            } else if ("delivery".equals(moduleId)) {
                // 发货记录
                mImageView.setImageResource(R.mipmap.totalview_delivery);

            } else if ("invoice".equals(moduleId)) {
                // 开票记录
                mImageView.setImageResource(R.mipmap.totalview_invoice);

            } else if ("contract_order_income".equals(moduleId)) {
                // 回款计划
                mImageView.setImageResource(R.mipmap.totalview_contract_order_income);

            } else if ("agree_ment".equals(moduleId)) {
                // 协议
                mImageView.setImageResource(R.mipmap.totalview_agree_ment);

            }
        }
        return convertView;
    }

    /**
     * The new list is used from the next adapter query; calling notifyDataSetChanged afterwards
     * makes the grid redraw with it.
     */
    public void setList(List<TotalBean> list) {
        this.list = list;
    }


}
