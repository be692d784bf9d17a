// Stand-in for the calendarview library's OnDateSelectedListener: told the day a tap picked (month 1-12).
package com.calendarview;

public interface OnDateSelectedListener {
    void onDateSelected(int year, int month, int day, String lunar, String scheme);
}
