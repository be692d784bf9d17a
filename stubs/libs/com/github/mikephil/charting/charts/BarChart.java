// Stand-in for MPAndroidChart 3.0.x BarChart: draws each bar data set as bars standing on zero (or the axis bottom).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends Chart<BarData> {
    private boolean mDrawBarShadow;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws a grey column behind each bar, the full height of the chart. */
    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }

    @Override
    protected float getXPadding() { return mData != null ? mData.getBarWidth() / 2 : 0f; }

    @Override
    protected void drawData(Canvas c) {
        float half = mData.getBarWidth() / 2;
        float base = Math.max(mContent.top, Math.min(mContent.bottom, yPix(0f)));
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            DataSet<?> s = mData.getSet(i);
            for (int k = 0; k < s.getEntries().size(); k++) {
                Entry e = s.getEntries().get(k);
                float l = xPix(e.getX() - half), r = xPix(e.getX() + half), top = yPix(e.getY() * mPhaseY);
                mPaint.setStyle(Paint.Style.FILL);
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    c.drawRect(l, mContent.top, r, mContent.bottom, mPaint);
                }
                mPaint.setColor(s.getColor(k));
                c.save();
                c.clipRect(mContent);
                c.drawRect(l, Math.min(top, base), r, Math.max(top, base), mPaint);
                c.restore();
                if (s.isDrawValuesEnabled()) text(c, formatValue(e.getY()), (l + r) / 2, Math.min(top, base) - 4 * mDensity,
                        s.getValueTextColor(), s.getValueTextSize(), Paint.Align.CENTER);
            }
        }
    }
}
