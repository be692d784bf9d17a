package com.talvidor.crmv.listener;

import org.json.JSONObject;

/**
 * Visitor over the items of a JSONArray; returning false stops the walk.
 */
public interface OnJSONArrayEachListener {
	/**
	 * 检查JSONArray中每一个item
	 * @param item 当前item
	 * @param index 当前索引
	 * @return 是否继续下一个item
	 */
	boolean onEach(JSONObject item, int index);
}
