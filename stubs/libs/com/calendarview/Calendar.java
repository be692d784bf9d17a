// Stand-in for the calendarview library's Calendar: one day (year, month 1-12, day) to mark in the CalendarView.
package com.calendarview;

public class Calendar {
    int year, month, day;

    public void setYear(int year) { this.year = year; }

    public void setMonth(int month) { this.month = month; }

    public void setDay(int day) { this.day = day; }
}
