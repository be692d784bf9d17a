/*
 * Stores a module's photo list, building its URL from the module name and reading the response by
 * request code.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片
 * 
 * 
 */
public class PhotoStore extends BaseStore {

	public PhotoStore(String module) {
		super(module);
	}

	@Override
	public String getUrl() {
		return UrlUtil.getPhotoListUrl(getModule());
	}

	@Override
	public void onSuccess(JSONObject response, int requestCode, String url) {
		// Code 1 reads the photos array nested under the data field and sets total to that array's
		// length. Code 3 reads a top-level array and takes total from the response. Any other code
		// returns without calling the listener at all.
		if (requestCode == 1) {
			try {
				datas = response.getJSONObject(getDataField()).getJSONArray("photos");
				total = datas.length();
				listener.onLoaded(true);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onLoaded(false);
			}
		} else if (requestCode == 3) {
			try {
				datas = response.getJSONArray(getDataField());
				total = response.getInt(getTotalField());
				listener.onLoaded(true);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onLoaded(false);
			}
		}
	}
}
