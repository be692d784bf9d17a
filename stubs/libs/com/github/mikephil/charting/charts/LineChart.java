// Stand-in for MPAndroidChart 3.0.x LineChart: draws each line data set as a straight or smoothed line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;

import java.util.List;

public class LineChart extends Chart<LineData> implements LineDataProvider {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LineData getLineData() { return mData; }

    @Override
    protected void drawData(Canvas c) {
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            LineDataSet s = (LineDataSet) mData.getSet(i);
            List<Entry> es = s.getEntries();
            int n = (int) Math.ceil(es.size() * mPhaseX);
            float[] xs = new float[n], ys = new float[n];
            Path p = new Path();
            for (int k = 0; k < n; k++) {
                xs[k] = xPix(es.get(k).getX());
                ys[k] = yPix(es.get(k).getY() * mPhaseY);
                if (k == 0) p.moveTo(xs[k], ys[k]);
                else if (s.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float cx = (xs[k - 1] + xs[k]) / 2;
                    p.cubicTo(cx, ys[k - 1], cx, ys[k], xs[k], ys[k]);
                } else p.lineTo(xs[k], ys[k]);
            }
            c.save();
            c.clipRect(mContent);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(s.getLineWidth() * mDensity);
            mPaint.setColor(s.getColor(0));
            c.drawPath(p, mPaint);
            c.restore();
            for (int k = 0; k < n; k++) {
                if (s.isDrawCirclesEnabled()) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(s.getCircleColor());
                    c.drawCircle(xs[k], ys[k], s.getCircleRadius() * mDensity, mPaint);
                }
                if (s.isDrawValuesEnabled()) text(c, formatValue(es.get(k).getY()), xs[k], ys[k] - 6 * mDensity,
                        s.getValueTextColor(), s.getValueTextSize(), Paint.Align.CENTER);
            }
        }
    }
}
