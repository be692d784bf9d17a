package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvidor.crmv.bean.FunnelBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A funnel chart: one coloured layer per stage, top to bottom, each as wide as its value against the
 * largest, with the stage name and real value beside it. A tap on a layer reports its position.
 */
public class FunnelTwoView extends View {

    public interface FunnelViewClick {
        void onViewClicked(int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density = getResources().getDisplayMetrics().density;
    private final int layerHeight = (int) (36 * density);
    private List<Integer> values = new ArrayList<>();
    private List<String> colors = new ArrayList<>();
    private List<FunnelBean> beans = new ArrayList<>();
    private FunnelViewClick clickListener;

    public FunnelTwoView(Context context) {
        super(context);
    }

    public FunnelTwoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(List<Integer> values, List<String> colors, List<FunnelBean> beans) {
        this.values = values;
        this.colors = colors;
        this.beans = beans;
        requestLayout();
        invalidate();
    }

    public void setOnFunnelViewClickListener(FunnelViewClick listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(values.size() * layerHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int max = 1;
        for (Integer v : values) {
            max = Math.max(max, v);
        }
        float funnelWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) * 0.6f;
        float centerX = getPaddingLeft() + funnelWidth / 2;
        float textX = getPaddingLeft() + funnelWidth + 8 * density;
        paint.setTextSize(12 * density);
        for (int i = 0; i < values.size(); i++) {
            float top = getPaddingTop() + i * layerHeight;
            float topHalf = Math.max(funnelWidth * values.get(i) / max, 8 * density) / 2;
            float bottomHalf = i + 1 < values.size()
                    ? Math.max(funnelWidth * values.get(i + 1) / max, 8 * density) / 2 : topHalf * 0.7f;
            path.reset();
            path.moveTo(centerX - topHalf, top);
            path.lineTo(centerX + topHalf, top);
            path.lineTo(centerX + bottomHalf, top + layerHeight - 2 * density);
            path.lineTo(centerX - bottomHalf, top + layerHeight - 2 * density);
            path.close();
            paint.setColor(i < colors.size() ? Color.parseColor(colors.get(i)) : Color.GRAY);
            canvas.drawPath(path, paint);

            float baseline = top + layerHeight / 2f + 4 * density;
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(values.get(i) + "%", centerX, baseline, paint);
            if (i < beans.size()) {
                FunnelBean bean = beans.get(i);
                paint.setColor(Color.rgb(102, 102, 102));
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(bean.getName() + "  " + bean.getRealValue(), textX, baseline, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int position = (int) ((event.getY() - getPaddingTop()) / layerHeight);
            if (clickListener != null && position >= 0 && position < values.size()) {
                clickListener.onViewClicked(position);
            }
            performClick();
        }
        return true;
    }
}
