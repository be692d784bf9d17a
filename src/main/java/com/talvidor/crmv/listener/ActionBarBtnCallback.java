/*
 * Callback contract that receives a JSON object, an ActionBarBtnModel and the calling Activity.
 */
package com.talvidor.crmv.listener;

import android.app.Activity;

import com.talvidor.crmv.model.ActionBarBtnModel;

import org.json.JSONObject;

public interface ActionBarBtnCallback {
	void callback(JSONObject json, ActionBarBtnModel model,
			Activity mActivity);
}
