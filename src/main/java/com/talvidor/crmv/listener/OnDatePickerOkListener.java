/*
 * Single-method listener contract that is passed one java.util.Date.
 */
package com.talvidor.crmv.listener;

import java.util.Date;

public interface OnDatePickerOkListener {
	void OnDatePickerOk(Date date);
}
