/*
 * Turns a JSON array of menu entries into list cells, each showing the entry's "title" text and an
 * icon picked from its "moduleId" string. The array lives in the public data field: the
 * constructor and setData replace it by reference, and setData also tells the attached view to
 * redraw. getView reuses recycled cells through a ViewHolder kept in the view's tag, so inflation
 * and child lookups happen once per cell rather than on every bind. JSON errors are only logged,
 * and the cell is still returned.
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

public class OrderMenuAdapter extends BaseAdapter {

	/**
	 * Replaced whole by the constructor and setData. The empty-array initializer is overwritten at
	 * construction, and the value passed in may be null.
	 */
	public JSONArray data = new JSONArray();

	private LayoutInflater inflater;

	/**
	 * Keeps the caller's JSONArray itself, not a copy, so later edits to it show up once the view
	 * is refreshed.
	 */
	public OrderMenuAdapter(Context context, JSONArray data) {
		super();
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows, so the list draws nothing instead of failing.
		return data == null ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		try {
			// JSONArray.get throws JSONException for an index out of range; that is logged and
			// null is returned.
			result = data.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable across setData.
		return position;
	}

	/**
	 * Caches the two child views of an inflated cell, so rebinding a recycled cell skips
	 * findViewById.
	 */
	private class ViewHolder {
		TextView title;
		ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Holds either a new holder for a freshly inflated cell or the one already stored on a
		// recycled cell.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Passing null as the parent means the root element's layout_ attributes from
			// order_fragment are not applied to the cell.
			convertView = inflater.inflate(R.layout.order_fragment,
					null);
			holder.title = ((TextView) convertView
					.findViewById(R.id.itemTextView));
			holder.image = ((ImageView) convertView
					.findViewById(R.id.ItemImageView));
			// The tag links the cell to its holder, so a later recycle of this view can fetch it
			// in the else branch.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject obj = null;
		try {
			// Throws when the element is missing or not an object, which skips the title and icon
			// below.
			obj = data.getJSONObject(position);

			// If "title" is missing, the exception jumps past the icon too, so a recycled cell
			// keeps its old title and icon.
			holder.title.setText(obj.getString("title"));

			// The icon depends only on this string. The chain below compares exact literals, so
			// "scan" gives order_scan while "Scan" falls through to the default icon.
			String moduleId = obj.getString("moduleId");

			if ("device_archive".equals(moduleId)) {
				// The icon goes in as a background, not as the image source.
				holder.image
						.setBackgroundResource(R.mipmap.order_device_archive);
			} else if ("my_pick".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_my_pick);
			} else if ("install_task".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_install_task);
			} else if ("repair_task".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_repair_task);
			} else if ("maintain_task".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_maintain_task);
			} else if ("outsite_record".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_outside_record);
			} else if ("customer_appraise".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_customer_appraise);
			} else if ("scan".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_scan);
			} else if ("customer".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_customer);
			} else if ("customer_follow".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_customer_follow);
			} else if ("contact".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_contact);
			} else if ("install_order".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_install_order);
			} else if ("remaintain_order".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_remaintain_order);
			} else if ("finance_income".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_finance_income);
			} else if ("contract_order".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_contract_order);
			} else if ("sale_chance".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_sale_chance);
			} else if ("sale_chance_follow".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_sale_chance_follow);
			} else if ("scan_card".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_scan_card);
			} else if ("customer_check".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_customer_check);
			} else if ("call".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_call);
			} else if ("my_task_wf".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_my_task_wf);
			} else if ("customer_serve".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_customer_serve);
			} else if ("customer_revisit".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_customer_revisit);
			} else if ("chance_task".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_chance_task);
			} else if ("chance_task_feedback".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_chance_task_feedback);
			} else if ("out_storage".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_out_storage);
			} else if ("project".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_project);
			} else if ("project_follow".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_project_follow);
			} else if ("project_task".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_project_task);
			} else if ("project_task_feedback".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_project_task_feedback);
			} else if ("course_detail".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_course_detail);
			} else if ("contract_order_follow".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_contract_order_follow);
			} else if ("sale_chance_share".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_sale_chance_share);
			} else if ("customer_share".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_customer_share);
			} else if ("product".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_work_product);
			} else if ("customer_complaints".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_customer_complian);
			} else if ("customer_serve_feed_back".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.order_server_feedback);
			} else if ("knowledge".equals(moduleId)) {
				// From knowledge through schedule the icons come from the support_ set; the two
				// purchase ids below go back to order_ icons.
				holder.image
						.setBackgroundResource(R.mipmap.support_knowledge);
			} else if ("bulletin".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_bulletin);
			} else if ("employee".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_employee);
			} else if ("leave_apply".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_leave_apply);
			} else if ("goout_apply".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_goout_apply);
			} else if ("business_trip_apply".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_business_trip_apply);
			} else if ("overtime_apply".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_overtime_apply);
			} else if ("fare_claims".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_fare_claims);
			} else if ("attendance_data".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_attendance_data);
			} else if ("plan_summary".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_plan_summary);
			} else if ("phone_book".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_phone_book);
			} else if ("schedule".equals(moduleId)) {
				holder.image
						.setBackgroundResource(R.mipmap.support_schedule);
			} else if ("purchase_order_pay".equals(moduleId)) {
				// purchase_order_pay is tested before purchase_order, but because equals matches
				// whole strings, the order of the two makes no difference.
				holder.image.setBackgroundResource(R.mipmap.order_purchase_order_pay);
			} else if ("purchase_order".equals(moduleId)) {
				holder.image.setBackgroundResource(R.mipmap.order_purchase_order);
			} else {
				// Any moduleId not named above gets this default icon, so new modules still
				// render.
				holder.image.setBackgroundResource(R.mipmap.order_default_module);
			}
		} catch (JSONException e) {
			// Only logged. The cell is returned with whatever text and icon it had from an earlier
			// bind for the parts not yet set.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Swaps in the new array by reference and asks the view to rebind all rows. Changing the array
	 * in place without calling this or notifyDataSetChanged leaves the screen stale.
	 */
	public void setData(JSONArray data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	/**
	 * Returns the live array rather than a copy, so edits through it affect what the adapter shows
	 * on the next refresh.
	 */
	public JSONArray getData() {
		return data;
	}
	
}
