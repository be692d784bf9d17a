/*
 * Feeds ScheduleOperationModel items into rows with an icon and a label. Recycled rows are reused
 * through a ListItemView holder stored in each view's tag.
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
import com.talvidor.crmv.dataModels.ScheduleOperationModel;

import java.util.ArrayList;

public class OperationListAdapter extends BaseAdapter {

	/**
	 * Caches a row's two child views so that recycled rows skip findViewById.
	 */
	public final class ListItemView {
		public ImageView image;
		public TextView title;
	}


	private Context myContext;
	private ArrayList<ScheduleOperationModel> myData;
	

	public OperationListAdapter(ArrayList<ScheduleOperationModel> data , Context context) {
		this.myContext=context;
		this.myData=data;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		ScheduleOperationModel Smodel=myData.get(position);
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = LayoutInflater.from(myContext).inflate(
					R.layout.schedu_operation_list_item, parent, false);// 加载布局
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.item_image_view);
			listItemView.title = (TextView) convertView
					.findViewById(R.id.item_text_view);

			// The tag holds the holder that the else branch reads back when convertView is
			// recycled.
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		listItemView.title.setText(Smodel.getText());
		//1:自行添加，其他：分配
		if(Smodel.getIcon().equals("1")){
			listItemView.image.setBackgroundResource(R.mipmap.operation_add);//添加
		}else{
			listItemView.image.setBackgroundResource(R.mipmap.operation_allocation);//分配
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		return myData.size();
	}

	@Override
	public Object getItem(int position) {
		return myData.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The row id is the position, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

}
