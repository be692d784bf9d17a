// Stand-in for MPAndroidChart 3.0.x Chart/BarLineChartBase: a View holding data, axes, legend and description,
// drawn plainly with Canvas; animates in by phase and reports the value nearest a tap. No panning or zooming.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    private final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private String mNoDataText = "No chart data available.";
    private boolean mTouchEnabled = true, mDrawGridBackground, mDrawBorders;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private float[] mOffsets;
    private float mExtraTop, mExtraBottom, mMaxHighlightDistance = 500f, mXMin, mXMax = 1f;
    protected float mPhaseX = 1f, mPhaseY = 1f;
    private Highlight mHighlight;
    private OnChartValueSelectedListener mListener;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF mContent = new RectF();
    protected final float mDensity;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public Legend getLegend() { return mLegend; }

    public Description getDescription() { return mDescription; }

    public T getData() { return mData; }

    /** Takes the data and works out the x range and the axes' ranges from it. */
    public void setData(T data) {
        mData = data;
        mHighlight = null;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int i = 0; data != null && i < data.getDataSets().size(); i++)
            for (Entry e : data.getSet(i).getEntries()) {
                xMin = Math.min(xMin, e.getX()); xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY()); yMax = Math.max(yMax, e.getY());
            }
        if (xMin > xMax) { xMin = yMin = 0f; xMax = yMax = 1f; }
        float pad = Math.max(getXPadding(), xMin == xMax ? 0.5f : 0f);
        mXMin = xMin - pad;
        mXMax = xMax + pad;
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
        invalidate();
    }

    /** Room left and right of the outer x values, in x units. */
    protected float getXPadding() { return 0f; }

    public void setNoDataText(String text) { mNoDataText = text; }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }

    // The plain chart neither pans nor zooms.
    public void setDragEnabled(boolean enabled) { }

    public void setScaleEnabled(boolean enabled) { }

    public void setPinchZoom(boolean enabled) { }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    public void setGridBackgroundColor(int color) { mGridBackgroundColor = color; }

    public void setDrawBorders(boolean enabled) { mDrawBorders = enabled; }

    /** Fixed pixel offsets of the data area from the view's edges. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsets = new float[]{left, top, right, bottom};
    }

    /** In dp. */
    public void setExtraTopOffset(float offset) { mExtraTop = offset; }

    public void setExtraBottomOffset(float offset) { mExtraBottom = offset; }

    /** In dp: how far from a value a tap may be to select it. */
    public void setMaxHighlightDistance(float distance) { mMaxHighlightDistance = distance; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mListener = l; }

    public void animateXY(int durationX, int durationY) {
        animatePhase(durationX, true);
        animatePhase(durationY, false);
    }

    public void animateY(int durationY) { animatePhase(durationY, false); }

    private void animatePhase(int duration, final boolean x) {
        if (duration <= 0) return;
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        a.addUpdateListener(an -> {
            if (x) mPhaseX = (float) an.getAnimatedValue(); else mPhaseY = (float) an.getAnimatedValue();
            invalidate();
        });
        a.start();
    }

    protected float xPix(float x) { return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width(); }

    protected float yPix(float y) {
        return mContent.bottom - (y - mAxisLeft.mAxisMinimum) / mAxisLeft.mAxisRange * mContent.height();
    }

    protected String formatValue(float v) { return new DecimalFormat("0.##").format(v); }

    protected void text(Canvas c, String s, float x, float y, int color, float sizeDp, Paint.Align align) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTextSize(sizeDp * mDensity);
        mPaint.setTextAlign(align);
        c.drawText(s, x, y, mPaint);
    }

    private void line(Canvas c, float x0, float y0, float x1, float y1, int color) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(color);
        c.drawLine(x0, y0, x1, y1, mPaint);
    }

    /** Draws the data sets into mContent, values included. */
    protected abstract void drawData(Canvas c);

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int def = (int) (220 * mDensity);
        setMeasuredDimension(resolveSize(def, widthSpec), resolveSize(def, heightSpec));
    }

    @Override
    protected void onDraw(Canvas c) {
        float d = mDensity, w = getWidth(), h = getHeight();
        if (mData == null || mData.getEntryCount() == 0) {
            text(c, mNoDataText, w / 2, h / 2, Color.rgb(247, 189, 51), 12f, Paint.Align.CENTER);
            return;
        }
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (mOffsets != null) {
            mContent.set(mOffsets[0], mOffsets[1], w - mOffsets[2], h - mOffsets[3]);
        } else {
            float l = 10 * d, r = 10 * d, t = (10 + mExtraTop) * d, b = (10 + mExtraBottom) * d;
            float xh = mXAxis.isEnabled() ? (mXAxis.getTextSize() + 6) * d : 0;
            if (xBottom) b += xh; else t += xh;
            if (mLegend.isEnabled()) b += mLegend.getTextSize() * 1.8f * d;
            for (YAxis a : new YAxis[]{mAxisLeft, mAxisRight}) {
                if (!a.isEnabled() || a.getPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART) continue;
                mPaint.setTextSize(a.getTextSize() * d);
                float lw = 0;
                for (float v : a.getLabelValues(a.mAxisMinimum, a.mAxisMinimum + a.mAxisRange))
                    lw = Math.max(lw, mPaint.measureText(a.getFormattedLabel(v)));
                if (a == mAxisLeft) l += lw + 4 * d; else r += lw + 4 * d;
            }
            mContent.set(l, t, w - r, h - b);
        }
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mGridBackgroundColor);
            c.drawRect(mContent, mPaint);
        }
        for (YAxis a : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!a.isEnabled()) continue;
            boolean left = a == mAxisLeft, outward = left != (a.getPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART);
            float ax = left ? mContent.left : mContent.right;
            for (float v : a.getLabelValues(a.mAxisMinimum, a.mAxisMinimum + a.mAxisRange)) {
                float y = mContent.bottom - (v - a.mAxisMinimum) / a.mAxisRange * mContent.height();
                if (a.isDrawGridLinesEnabled()) line(c, mContent.left, y, mContent.right, y, Color.LTGRAY);
                text(c, a.getFormattedLabel(v), ax + (outward ? -4 : 4) * d, y + a.getTextSize() * d / 3,
                        a.getTextColor(), a.getTextSize(), outward ? Paint.Align.RIGHT : Paint.Align.LEFT);
            }
            line(c, ax, mContent.top, ax, mContent.bottom, a.getAxisLineColor());
        }
        if (mXAxis.isEnabled()) {
            float ay = xBottom ? mContent.bottom : mContent.top;
            float ty = xBottom ? ay + (mXAxis.getTextSize() + 3) * d : ay - 4 * d;
            for (float v : mXAxis.getLabelValues(mXMin, mXMax)) {
                float x = xPix(v);
                if (mXAxis.isDrawGridLinesEnabled()) line(c, x, mContent.top, x, mContent.bottom, Color.LTGRAY);
                text(c, mXAxis.getFormattedLabel(v), x, ty, mXAxis.getTextColor(), mXAxis.getTextSize(), Paint.Align.CENTER);
            }
            line(c, mContent.left, ay, mContent.right, ay, mXAxis.getAxisLineColor());
        }
        drawData(c);
        if (mHighlight != null && mHighlight.getDataSetIndex() < mData.getDataSets().size()) {
            DataSet<?> s = mData.getSet(mHighlight.getDataSetIndex());
            float x = xPix(mHighlight.getX()), y = yPix(mHighlight.getY() * mPhaseY);
            line(c, x, mContent.top, x, mContent.bottom, s.getHighLightColor());
            if (s.isHorizontalHighlightIndicatorEnabled()) line(c, mContent.left, y, mContent.right, y, s.getHighLightColor());
        }
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.BLACK);
            c.drawRect(mContent, mPaint);
        }
        String desc = mDescription.getText();
        if (mDescription.isEnabled() && desc != null && !desc.isEmpty()) {
            float[] p = mDescription.getPosition();
            text(c, desc, p != null ? p[0] : w - 10 * d, p != null ? p[1] : h - 10 * d, mDescription.getTextColor(),
                    mDescription.getTextSize(), mDescription.getTextAlign());
        }
        if (mLegend.isEnabled()) {
            float x = mContent.left, ts = mLegend.getTextSize() * d, y = h - ts * 0.6f;
            for (int i = 0; i < mData.getDataSets().size(); i++) {
                DataSet<?> s = mData.getSet(i);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(s.getColor(0));
                c.drawRect(x, y - ts * 0.8f, x + ts * 0.8f, y, mPaint);
                text(c, s.getLabel(), x + ts, y, mLegend.getTextColor(), mLegend.getTextSize(), Paint.Align.LEFT);
                x += ts * 2 + mPaint.measureText(s.getLabel());
            }
        }
    }

    /** A tap selects the value nearest to it along x (within the highlight distance), or clears the selection. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled || mData == null) return false;
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            Entry best = null;
            Highlight h = null;
            float bestDist = mMaxHighlightDistance * mDensity;
            for (int i = 0; i < mData.getDataSets().size(); i++)
                for (Entry e : mData.getSet(i).getEntries()) {
                    float dist = Math.abs(xPix(e.getX()) - ev.getX());
                    if (dist < bestDist) { bestDist = dist; best = e; h = new Highlight(e.getX(), e.getY(), i); }
                }
            mHighlight = h;
            invalidate();
            if (mListener != null) {
                if (best != null) mListener.onValueSelected(best, h); else mListener.onNothingSelected();
            }
        }
        return true;
    }
}
