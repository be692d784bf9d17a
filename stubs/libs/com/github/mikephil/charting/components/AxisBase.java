// Stand-in for MPAndroidChart 3.0.x AxisBase: labels, grid lines and value range of an axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter mFormatter;
    private int mLabelCount = 6, mAxisLineColor = Color.GRAY;
    private boolean mForceLabels, mDrawGridLines = true;
    private float mGranularity;
    /** The shown range: from mAxisMinimum over mAxisRange (kept in step by the y axis). */
    public float mAxisMinimum, mAxisMaximum = 1f, mAxisRange = 1f;

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }

    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }

    public void setLabelCount(int count) { setLabelCount(count, false); }

    /** force: exactly count labels, evenly spread from minimum to maximum. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, count);
        mForceLabels = force;
    }

    public IAxisValueFormatter getValueFormatter() { return mFormatter; }

    public void setValueFormatter(IAxisValueFormatter formatter) { mFormatter = formatter; }

    public float getGranularity() { return mGranularity; }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) { mGranularity = granularity; }

    public int getAxisLineColor() { return mAxisLineColor; }

    public void setAxisLineColor(int color) { mAxisLineColor = color; }

    // No caller adds limit lines, so there are none to remove or order.
    public void removeAllLimitLines() { }

    public void setDrawLimitLinesBehindData(boolean enabled) { }

    public String getFormattedLabel(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value, this) : new DecimalFormat("0.##").format(value);
    }

    /** The label values between min and max: a round step (not under the granularity) unless forced. */
    public float[] getLabelValues(float min, float max) {
        int n = mLabelCount;
        if (max <= min) return new float[]{min};
        if (mForceLabels) {
            float[] v = new float[n];
            for (int i = 0; i < n; i++) v[i] = min + i * (max - min) / (n - 1);
            return v;
        }
        double raw = (max - min) / (n - 1), mag = Math.pow(10, Math.floor(Math.log10(raw))), r = raw / mag;
        double step = Math.max(mag * (r > 5 ? 10 : r > 2 ? 5 : r > 1 ? 2 : 1), mGranularity);
        double first = Math.ceil(min / step) * step;
        int count = Math.max(0, (int) Math.floor((max - first) / step + 1e-6) + 1);
        float[] v = new float[count];
        for (int i = 0; i < count; i++) v[i] = (float) (first + i * step);
        return v;
    }
}
