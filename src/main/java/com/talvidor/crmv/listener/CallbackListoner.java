/*
 * Single-method callback contract that is handed one JSONObject.
 */
package com.talvidor.crmv.listener;

import org.json.JSONObject;

public interface CallbackListoner {

	public void callback(JSONObject json);
}
