// Stand-in for PatternLocker's PatternLockerView: a square 3x3 grid of cells the finger draws a pattern over;
// reports the hit cell indices (0-8, row by row) to its listener and draws the cells and the connecting line.
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLockerView extends View {
    private final List<Integer> mHits = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternChangeListener mListener;
    private float mFingerX = -1, mFingerY = -1;

    public PatternLockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternChangedListener(OnPatternChangeListener listener) { mListener = listener; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(w, resolveSize(w, heightSpec));
    }

    private float cellSize() { return Math.min(getWidth(), getHeight()) / 3f; }

    private float cx(int i) { return (getWidth() - 3 * cellSize()) / 2 + (i % 3 + 0.5f) * cellSize(); }

    private float cy(int i) { return (getHeight() - 3 * cellSize()) / 2 + (i / 3 + 0.5f) * cellSize(); }

    /** The cell whose circle (a third of the cell wide each side) holds the point, or -1. */
    private int cellAt(float x, float y) {
        for (int i = 0; i < 9; i++) if (Math.hypot(x - cx(i), y - cy(i)) < cellSize() / 3) return i;
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mFingerX = ev.getX();
        mFingerY = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mHits.isEmpty()) {
                    mHits.clear();
                    if (mListener != null) mListener.onClear(this);
                }
                if (mListener != null) mListener.onStart(this);
                hit();
                break;
            case MotionEvent.ACTION_MOVE:
                hit();
                break;
            case MotionEvent.ACTION_UP:
                hit();
                mFingerX = mFingerY = -1;
                if (mListener != null) mListener.onComplete(this, new ArrayList<>(mHits));
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void hit() {
        int c = cellAt(mFingerX, mFingerY);
        if (c >= 0 && !mHits.contains(c)) {
            mHits.add(c);
            if (mListener != null) mListener.onChange(this, new ArrayList<>(mHits));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = cellSize() / 3, density = getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(2 * density);
        for (int i = 0; i < 9; i++) {
            boolean on = mHits.contains(i);
            mPaint.setColor(on ? Color.rgb(33, 150, 243) : Color.LTGRAY);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx(i), cy(i), r, mPaint);
            if (on) {
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx(i), cy(i), r / 3, mPaint);
            }
        }
        mPaint.setColor(Color.rgb(33, 150, 243));
        for (int k = 1; k < mHits.size(); k++)
            canvas.drawLine(cx(mHits.get(k - 1)), cy(mHits.get(k - 1)), cx(mHits.get(k)), cy(mHits.get(k)), mPaint);
        if (!mHits.isEmpty() && mFingerX >= 0) {
            int last = mHits.get(mHits.size() - 1);
            canvas.drawLine(cx(last), cy(last), mFingerX, mFingerY, mPaint);
        }
    }
}
