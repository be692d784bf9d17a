// Stand-in for the calendarview library's CalendarView: a month grid (Sunday first) with marked days and a
// selected day; a swipe turns the month (keeping the day), a tap selects a day. The select layout is a grid of the twelve months
// of a year (a swipe turns the year, a tap opens that month). No lunar dates: lunar and scheme are passed empty.
package com.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CalendarView extends LinearLayout {
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private final java.util.Calendar mToday = java.util.Calendar.getInstance();
    private int mYear, mMonth, mDay, mSelectYear;
    private List<Calendar> mSchemes = new ArrayList<>();
    private OnDateSelectedListener mSelectedListener;
    private OnDateChangeListener mChangeListener;
    private final Grid mMonthGrid, mYearGrid;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mYear = getCurYear();
        mMonth = getCurMonth();
        mDay = getCurDay();
        addView(mMonthGrid = new Grid(context, false));
        addView(mYearGrid = new Grid(context, true));
        mYearGrid.setVisibility(GONE);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener l) { mSelectedListener = l; }

    public void setOnDateChangeListener(OnDateChangeListener l) { mChangeListener = l; }

    public int getCurYear() { return mToday.get(java.util.Calendar.YEAR); }

    public int getCurMonth() { return mToday.get(java.util.Calendar.MONTH) + 1; }

    public int getCurDay() { return mToday.get(java.util.Calendar.DAY_OF_MONTH); }

    /** The month grid (shown unless the select layout is open). */
    public View getViewPager() { return mMonthGrid; }

    public void setSchemeDate(List<Calendar> schemes) {
        mSchemes = schemes != null ? schemes : new ArrayList<Calendar>();
        mMonthGrid.invalidate();
    }

    public void scrollToCurrent() { select(getCurYear(), getCurMonth(), getCurDay(), false); }

    public void showSelectLayout(int year) {
        mSelectYear = year;
        mMonthGrid.setVisibility(GONE);
        mYearGrid.setVisibility(VISIBLE);
        mYearGrid.invalidate();
    }

    /** position: months counted from January 2004 (0). Shows that month, keeping the selected day where it exists. */
    public void closeSelectLayout(int position) {
        mYearGrid.setVisibility(GONE);
        mMonthGrid.setVisibility(VISIBLE);
        select(2004 + Math.floorDiv(position, 12), Math.floorMod(position, 12) + 1, mDay, false);
    }

    private static int daysIn(int year, int month) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Weekday column (0 = Sunday) of the month's first day. */
    private static int firstColumn(int year, int month) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
    }

    private void select(int year, int month, int day, boolean tapped) {
        mYear = year;
        mMonth = month;
        mDay = Math.min(day, daysIn(year, month));
        mMonthGrid.invalidate();
        if (mChangeListener != null) mChangeListener.onDateChange(mYear, mMonth, mDay, "", "");
        if (tapped && mSelectedListener != null) mSelectedListener.onDateSelected(mYear, mMonth, mDay, "", "");
    }

    private boolean isScheme(int day) {
        for (Calendar c : mSchemes) if (c.year == mYear && c.month == mMonth && c.day == day) return true;
        return false;
    }

    /** The month grid (header of weekdays, 6 rows of 7 days) or the year's months (header of the year, 4 rows of 3). */
    private class Grid extends View {
        private final boolean mYears;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mDownX;

        Grid(Context context, boolean years) {
            super(context);
            mYears = years;
            mPaint.setTextAlign(Paint.Align.CENTER);
        }

        private float rowHeight() { return Math.min(getWidth() / 7f, 48 * getResources().getDisplayMetrics().density); }

        private int cols() { return mYears ? 3 : 7; }

        private int rows() { return mYears ? 4 : 6; }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int w = MeasureSpec.getSize(widthSpec);
            float row = Math.min(w / 7f, 48 * getResources().getDisplayMetrics().density);
            setMeasuredDimension(w, resolveSize((int) (row * 7), heightSpec));
        }

        @Override
        protected void onDraw(Canvas c) {
            float rh = rowHeight(), cw = getWidth() / (float) cols(), ch = (getHeight() - rh) / rows();
            mPaint.setTextSize(rh / 3);
            mPaint.setColor(Color.GRAY);
            if (mYears) c.drawText(String.valueOf(mSelectYear), getWidth() / 2f, rh * 0.6f, mPaint);
            else for (int i = 0; i < 7; i++) c.drawText(WEEK[i], (i + 0.5f) * cw, rh * 0.6f, mPaint);
            int first = mYears ? 0 : firstColumn(mYear, mMonth), n = mYears ? 12 : daysIn(mYear, mMonth);
            for (int k = 1; k <= n; k++) {
                int cell = first + k - 1;
                float x = (cell % cols() + 0.5f) * cw, y = rh + (cell / cols() + 0.5f) * ch;
                boolean selected = mYears ? mSelectYear == mYear && k == mMonth : k == mDay;
                boolean today = mYears ? mSelectYear == getCurYear() && k == getCurMonth()
                        : mYear == getCurYear() && mMonth == getCurMonth() && k == getCurDay();
                if (selected) {
                    mPaint.setColor(Color.rgb(33, 150, 243));
                    c.drawCircle(x, y, Math.min(cw, ch) * 0.4f, mPaint);
                }
                mPaint.setColor(selected ? Color.WHITE : today ? Color.rgb(33, 150, 243) : Color.BLACK);
                c.drawText(mYears ? k + "月" : String.valueOf(k), x, y + rh / 9, mPaint);
                if (!mYears && isScheme(k)) {
                    mPaint.setColor(selected ? Color.WHITE : Color.RED);
                    c.drawCircle(x, y + ch * 0.28f, ch * 0.05f, mPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) mDownX = ev.getX();
            if (ev.getAction() != MotionEvent.ACTION_UP) return true;
            float dx = ev.getX() - mDownX;
            if (Math.abs(dx) > getWidth() / 5f) {
                int step = dx < 0 ? 1 : -1;
                if (mYears) {
                    mSelectYear += step;
                    invalidate();
                    if (mChangeListener != null) mChangeListener.onYearChange(mSelectYear);
                } else {
                    int m = mYear * 12 + mMonth - 1 + step;
                    select(m / 12, m % 12 + 1, mDay, false);
                }
                return true;
            }
            float rh = rowHeight(), ch = (getHeight() - rh) / rows();
            if (ev.getY() < rh) return true;
            int cell = (int) ((ev.getY() - rh) / ch) * cols() + (int) (ev.getX() / (getWidth() / (float) cols()));
            if (mYears) {
                if (cell < 12) closeSelectLayout((mSelectYear - 2004) * 12 + cell);
            } else {
                int day = cell - firstColumn(mYear, mMonth) + 1;
                if (day >= 1 && day <= daysIn(mYear, mMonth)) select(mYear, mMonth, day, true);
            }
            return true;
        }
    }
}
