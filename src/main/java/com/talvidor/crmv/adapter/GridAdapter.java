/*
 * Turns a JSONArray of entries into grid cells from layout_gridmain, each showing a count, a name
 * and an icon chosen by moduleId. setList replaces the backing array without notifying, so the
 * caller has to trigger the refresh. Each cell is built independently from its own JSON object.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private JSONArray list;

	public GridAdapter(Context context, JSONArray list) {

		this.inflater = LayoutInflater.from(context);
		this.list = list;

	}

	@Override
	public int getCount() {
		// A null list counts as zero cells.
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

		// Inflating a fresh cell each time means an icon chosen for one position never lingers on
		// a recycled view.
		convertView = inflater.inflate(R.layout.layout_gridmain, null);
		TextView tv_head = (TextView) convertView.findViewById(R.id.tv_head);
		ImageView img_head = (ImageView) convertView.findViewById(R.id.headview);
		try {
			JSONObject obj = (JSONObject) this.list.get(position);
			// size is shown through toString, so a number 7 and a string "7" display the same.
			java.lang.Object size = obj.get("size");
			if (size != null && tv_head != null) {
				tv_head.setText(size.toString());
			}
			TextView tv_bottom = (TextView) convertView
					.findViewById(R.id.tv_bottom);
			if (tv_bottom != null) {
				tv_bottom.setText(obj.getString("name"));
			}
			// getString throws when moduleId is absent. Such an entry skips the icon step and
			// keeps the layout's own image rather than wbdt_default.
			String moduleId = obj.getString("moduleId");
			// Matching is exact and case-sensitive. For example, "call_miss" picks
			// main_todo_call_miss, while an unlisted id such as "Customer" falls through to
			// wbdt_default.
			if(moduleId.equals("customer")){
				img_head.setImageResource(R.mipmap.main_todo_customer);
			}else if(moduleId.equals("sale_chance_follow")){
				img_head.setImageResource(R.mipmap.main_todo_sale_chance_follow);
			}else if(moduleId.equals("remaintain_order")){
				img_head.setImageResource(R.mipmap.main_todo_remaintain_order);
			}else if(moduleId.equals("contract_order")){
				img_head.setImageResource(R.mipmap.main_todo_contract_order);
			}else if(moduleId.equals("call_miss")){
				img_head.setImageResource(R.mipmap.main_todo_call_miss);
			}else if(moduleId.equals("notify")){
				img_head.setImageResource(R.mipmap.main_todo_notify);
			}else if(moduleId.equals("my_task")){
				img_head.setImageResource(R.mipmap.main_todo_my_task);
			}else if(moduleId.equals("bulletin")){
				img_head.setImageResource(R.mipmap.main_todo_bulletin);
			}else if(moduleId.equals("install_task")){
				img_head.setImageResource(R.mipmap.main_todo_install_task);
			}else if(moduleId.equals("maintain_task")){
				img_head.setImageResource(R.mipmap.main_todo_maintain_task);
			}else if(moduleId.equals("repair_task")){
				img_head.setImageResource(R.mipmap.main_todo_repair_task);
			}else {
				img_head.setImageResource(R.mipmap.wbdt_default);
			}
		} catch (JSONException e) {
			// Keys missing before this point (size or name) also skip the icon choice, since all
			// three share this try block.
			e.printStackTrace();
		}

		return convertView;
	}

	public void setList(JSONArray list) {
		this.list = list;
	}

}
