// Stand-in for MPAndroidChart 3.0.x Description: a text drawn on the chart, by default at its bottom right.
package com.github.mikephil.charting.components;

import android.graphics.Paint;

public class Description extends ComponentBase {
    private String mText = "";
    private Paint.Align mTextAlign = Paint.Align.RIGHT;
    private float[] mPosition;

    public String getText() { return mText; }

    public void setText(String text) { mText = text; }

    public Paint.Align getTextAlign() { return mTextAlign; }

    public void setTextAlign(Paint.Align align) { mTextAlign = align; }

    /** Pixel position of the text; null means the bottom right corner. */
    public float[] getPosition() { return mPosition; }

    public void setPosition(float x, float y) { mPosition = new float[]{x, y}; }
}
