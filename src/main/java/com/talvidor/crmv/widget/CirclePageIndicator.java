package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round page dots for the list header's pager; redrawn when its pages change.
 */
public class CirclePageIndicator extends IndicatorView {

    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }
}
