/*
 * Callback interface that reports whether a store load finished successfully.
 */
package com.talvidor.crmv.listener;

public interface OnStoreLoadListener {
	void onLoaded(boolean isSuccess);
}
