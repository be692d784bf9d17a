package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * An EditText whose left drawable can be tapped.
 */
public class DrawClickEditText extends EditText {

    public interface OnDrawableLeftListener {
        void onDrawableLeftClick(View view);
    }

    private OnDrawableLeftListener leftListener;

    public DrawClickEditText(Context context) {
        super(context);
    }

    public DrawClickEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawableLeftListener(OnDrawableLeftListener listener) {
        this.leftListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable left = getCompoundDrawables()[0];
        if (leftListener != null && left != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() <= getCompoundPaddingLeft()) {
            leftListener.onDrawableLeftClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
