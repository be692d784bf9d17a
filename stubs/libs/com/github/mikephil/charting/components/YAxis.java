// Stand-in for MPAndroidChart 3.0.x YAxis: the value axis; works out its range from the data and its settings.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private float mSpaceTop = 10f, mSpaceBottom = 10f, mSpaceMin, mDataMin, mDataMax = 1f;
    private Float mCustomMin, mCustomMax;

    public YAxisLabelPosition getPosition() { return mPosition; }

    public void setPosition(YAxisLabelPosition position) { mPosition = position; }

    /** Room above the highest value, in percent of the data range. */
    public void setSpaceTop(float percent) { mSpaceTop = percent; calculate(mDataMin, mDataMax); }

    /** Room below the lowest value, in axis units. */
    public void setSpaceMin(float space) { mSpaceMin = space; calculate(mDataMin, mDataMax); }

    public void setStartAtZero(boolean startAtZero) {
        mCustomMin = startAtZero ? Float.valueOf(0f) : null;
        calculate(mDataMin, mDataMax);
    }

    public float getAxisMinimum() { return mAxisMinimum; }

    public void setAxisMinimum(float min) { mCustomMin = min; calculate(mDataMin, mDataMax); }

    public float getAxisMaximum() { return mAxisMaximum; }

    public void setAxisMaximum(float max) { mCustomMax = max; calculate(mDataMin, mDataMax); }

    /** Sets minimum, maximum and range from the data's lowest and highest value. */
    public void calculate(float dataMin, float dataMax) {
        mDataMin = dataMin;
        mDataMax = dataMax;
        float range = dataMax > dataMin ? dataMax - dataMin : Math.max(Math.abs(dataMax), 1f);
        mAxisMinimum = mCustomMin != null ? mCustomMin : dataMin - range * mSpaceBottom / 100f - mSpaceMin;
        mAxisMaximum = mCustomMax != null ? mCustomMax : dataMax + range * mSpaceTop / 100f;
        if (mAxisMaximum <= mAxisMinimum) mAxisMaximum = mAxisMinimum + 1f;
        mAxisRange = mAxisMaximum - mAxisMinimum;
    }
}
