/*
 * Listener contract with one no-argument onLoad hook and no data passed in.
 */
package com.talvidor.crmv.listener;

/**
 * 列表加载数据监听
 * */
public interface OnListLoadListener {

	public void onLoad();
}
