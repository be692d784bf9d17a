// Stand-in for the calendarview library's OnDateChangeListener: told each new selected day (month 1-12)
// and each year the month selector moves to.
package com.calendarview;

public interface OnDateChangeListener {
    void onDateChange(int year, int month, int day, String lunar, String scheme);

    void onYearChange(int year);
}
