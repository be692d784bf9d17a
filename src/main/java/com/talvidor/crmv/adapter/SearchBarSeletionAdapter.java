/*
 * Lists the options of one filter field from a JSON array, highlighting those already chosen.
 * Choices are recorded in a caller-owned map from field name to an array of selected option
 * objects. changeSelected updates that map in place, so any other code holding the same map sees
 * the change, and isSelected reads it back on each bind. Options are matched by their integer
 * "value" key, not by object identity.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchBarSeletionAdapter extends BaseAdapter {
	
    private Context context;
    private LayoutInflater layoutInflater;
    public JSONArray data;
	public String name;
	private Map<String,JSONArray> selectedMap;

    public SearchBarSeletionAdapter(Context context, JSONArray data, String name, Map<String,JSONArray> selectedMap) {
        this.data = data;
        this.context = context;
        this.name = name;
        this.selectedMap = selectedMap;
        this.layoutInflater = LayoutInflater.from(context);
    }
    
    
    /**
     * Set as each row's tag, so a click handler can read the field name, option text, value and
     * the whole option object straight from the view.
     */
    public class ViewHolder{
    	public String name;
    	public String text;
    	public String value;
    	public JSONObject params;
    	public ViewHolder(String name, String text, String value, JSONObject params){
    		this.name = name;
    		this.text = text;
    		this.value = value;
    		this.params = params;
    	}
    }
    
    
	@Override
	public int getCount() {
		// Unlike getItem, this expects data to be non-null.
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject result = null;
		try {
			result = data.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView text;
		ViewHolder selectViewHolder = null;
		// Inflating fresh on each bind means a highlight never carries over from another row, so
		// no reset of the background is needed.
		convertView = layoutInflater.inflate(R.layout.searchselectionitem,
				null);
		text = (TextView) convertView
				.findViewById(R.id.selectionitem_title);

		try {
			if(isSelected(position)){
				convertView.setBackgroundResource(R.color.common_bar_blue);
			}
			if(text != null){
				text.setText(data.getJSONObject(position).getString("text"));
			}
			// Here "value" is read as a string, while isSelected and changeSelected compare it as
			// an int.
			selectViewHolder = new ViewHolder(name, data.getJSONObject(position).getString("text"), 
					data.getJSONObject(position).getString("value"), data.getJSONObject(position));
			convertView.setTag(selectViewHolder);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return convertView;
	}
	
	
	/**
	 * Scans this field's selected array for an entry with the same integer "value". For example,
	 * if the map holds "status" mapped to [{value:3}], the row whose value is 3 returns true. An
	 * entry whose value cannot be read as an int is logged and skipped.
	 */
	public boolean isSelected(int position){
		if(selectedMap != null){
			if(selectedMap.containsKey(name)){
				JSONArray selected = selectedMap.get(name);
				for(int i =0 ; i< selected.length();i++){
					try {
						if(data.getJSONObject(position).getInt("value") == selected.getJSONObject(i).getInt("value")){
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Toggles the clicked option. If selected values are [2,5], clicking 5 stores [2] and clicking
	 * 7 stores [2,5,7]. If the field has no entry yet, a one-element array is created; a null map
	 * makes this do nothing.
	 */
	public void changeSelected(int position){
		if(selectedMap != null){
			if(selectedMap.containsKey(name)){
				JSONArray selected = selectedMap.get(name);
				JSONArray otherSelected = new JSONArray();
				boolean need = true;
				try {
					for(int i=0;i<selected.length();i++){
						if(data.getJSONObject(position).getInt("value") == selected.getJSONObject(i).getInt("value")){
							need = false;
						}else{
							otherSelected.put(selected.getJSONObject(i));
						}
					}
					if(need){
						otherSelected.put(data.getJSONObject(position));
					}
					// A new array replaces the old one under the same key. If a JSONException
					// occurs first, this put is skipped and the old array stays.
					selectedMap.put(name, otherSelected);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				JSONArray otherSelected = new JSONArray();
				try {
					otherSelected .put(data.getJSONObject(position));
					selectedMap.put(name, otherSelected);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

}
