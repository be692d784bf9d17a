/*
 * Listener contract for an HTTP exchange: a success hook with JSON, an id and a string, plus
 * error, cancel and finish hooks.
 */
package com.talvidor.crmv.listener;

import org.json.JSONObject;
import org.xutils.common.Callback;

public interface HttpCallbackListener {
	void onSuccess(JSONObject json, int id, String str);

	void onError(int id, String string);

	void onCancelled(Callback.CancelledException cex);

	void onFinished();
}
