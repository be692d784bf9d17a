/*
 * Binds a list of JSON strings to rows that show a title, an HH:mm start time, an owner name and a
 * coloured circle. getView parses each item with JSONHelper. The circle follows relatedType when
 * setIsSummary(true) was called, and taskState otherwise.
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
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.util.ValueUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ListMarkAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<String> data;
	/**
	 * Chooses which field drives the circle colour; getView reads it each time a row is built, so
	 * rows built after a change use the new mode.
	 */
	private boolean isSummary = false;

	public ListMarkAdapter(Context context, List<String> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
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
		convertView = inflater.inflate(R.layout.layout_listmark, null);
		String item = data.get(position);
		TextView remarkTextView = (TextView) convertView
				.findViewById(R.id.remark);
		TextView timeTextView = (TextView) convertView.findViewById(R.id.time);
		View background = convertView.findViewById(R.id.background);
		TextView rightTitle = (TextView) convertView
				.findViewById(R.id.rightTitle);

		JSONObject parseJSON = JSONHelper.INSTANCE.toJSONObject(item);
		String subject = JSONHelper.INSTANCE.parseString(parseJSON, "subject");
		String taskState = JSONHelper.INSTANCE.parseString(parseJSON, "taskState");
		String relatedType = JSONHelper.INSTANCE.parseString(parseJSON, "relatedType");
		String taskDesc= JSONHelper.INSTANCE.parseString(parseJSON, "taskDesc");
		String time = JSONHelper.INSTANCE.parseString(parseJSON, "planStartDate");
		
		String ownerName = JSONHelper.INSTANCE.parseString(parseJSON, "owner.name");
		
		// Rows with an empty subject show taskDesc instead.
		if(ValueUtil.isEmpty(subject)){
			remarkTextView.setText(taskDesc);
		}else{
			remarkTextView.setText(subject);// Subject
		}
		
		rightTitle.setText(ownerName);

		// The time is shown only when planStartDate is present and parses with Global.UTCFORMAT,
		// formatted as hours and minutes. If parsing fails, the time view keeps its layout text.
		if(!ValueUtil.isEmpty(time)){
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
			
			try {
				Date result = Global.UTCFORMAT.parse(time);
				timeTextView.setText(timeFormat.format(result));// PlanStartDate
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
		
		// In summary mode, an empty relatedType or 1 gives the customer circle and any other
		// number gives the sales-chance circle. The field must be empty or an integer, because
		// Integer.parseInt throws NumberFormatException otherwise.
		if(isSummary){
			if(ValueUtil.isEmpty(relatedType)){
				background.setBackgroundResource(R.drawable.circle_customer);
			}else{
				int releteType = Integer.parseInt(relatedType);
				if(releteType == 1){
					background.setBackgroundResource(R.drawable.circle_customer);
				}else{
					background.setBackgroundResource(R.drawable.circle_salechance);
				}
			}
			
		}else{
			// Otherwise an empty taskState or 1 gives the undealt circle, and any other integer
			// gives the plain circle; the same integer rule applies.
			if(ValueUtil.isEmpty(taskState)){
				background.setBackgroundResource(R.drawable.circle_undeal);
			}else{
				int state = Integer.parseInt(taskState);
				if (state == 1) {
					background.setBackgroundResource(R.drawable.circle_undeal);
				} else {
					background.setBackgroundResource(R.drawable.circle);
				}
			}
		}

		return convertView;
	}

	public void setIsSummary(boolean summary) {
		this.isSummary = summary;
	}
}
