/*
 * Feeds a Spinner from a list of SelectionModel entries, drawing the first entry's text in gray in
 * both the closed view and the drop-down. In the open drop-down it uses one layout for the row the
 * given Spinner reports as selected and another layout for all other rows. Every view is inflated
 * fresh on each call.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.model.SelectionModel;

import java.util.ArrayList;
import java.util.List;

public class SelectAdapter extends BaseAdapter implements SpinnerAdapter {
	public Context context;
	private List<SelectionModel> list = new ArrayList<SelectionModel>();
	private Spinner spinner;

	public SelectAdapter(Context context, List<SelectionModel> list,
			Spinner spinner) {
		this.context = context;
		this.list = list;
		this.spinner = spinner;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and the view methods index it directly.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated fresh each call; the tag set below is an empty holder carrying no data.
		View v = LayoutInflater.from(context).inflate(
				R.layout.selectfielditem, null);
		TextView tv = (TextView) v.findViewById(R.id.selectfielditem_text);
		ViewHolder selectViewHolder = null;
		selectViewHolder = new ViewHolder();
		v.setTag(selectViewHolder);
		tv.setText(list.get(position).getText());
		// Only row 0 is recoloured; other rows keep the text colour from the layout.
		if(position == 0){
			tv.setTextColor(context.getResources().getColor(R.color.btn_gray_normal));
		}
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		// Compares against the Spinner's current selection, so the open list marks the chosen row
		// with the selected layout.
		if (spinner.getSelectedItemPosition() == position)
			v = LayoutInflater.from(context).inflate(
					R.layout.selectfielditem_selected, null);
		else
			v = LayoutInflater.from(context).inflate(
					R.layout.selectfielditem_unselected, null);
		TextView tv = (TextView) v.findViewById(R.id.selectfielditem_text);
		ViewHolder selectViewHolder = null;
		selectViewHolder = new ViewHolder();
		v.setTag(selectViewHolder);
		if(position == 0){
			tv.setTextColor(context.getResources().getColor(R.color.btn_gray_normal));
		}
		tv.setText(list.get(position).getText());
		return v;
	}

	/**
	 * Has no fields; it is only set as a tag on each inflated view.
	 */
	static class ViewHolder {

	}

}
