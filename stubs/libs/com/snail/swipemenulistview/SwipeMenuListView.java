// Stand-in for the SwipeMenuListView library (com.snail.swipemenulistview.SwipeMenuListView): a ListView whose rows swipe left
// to show a menu built by a SwipeMenuCreator; the menu is drawn behind the row, a tap on an item reports it.
package com.snail.swipemenulistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        /** position is the adapter position of the row; returning false closes the menu. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int NONE = 0, SWIPING = 1, MENU_TOUCH = 2;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private SwipeMenuCreator creator;
    private OnMenuItemClickListener listener;
    private float downX, downY;
    private int mode = NONE, pressedIndex = -1;
    private View rowView;
    private int rowPos, menuWidth;
    private SwipeMenu menu;
    private boolean open;

    public SwipeMenuListView(Context context) { this(context, null); }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
        close();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) { this.listener = listener; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                mode = NONE;
                if (open) { // a touch while a menu is open either hits an item or closes the menu
                    pressedIndex = menuIndexAt(downX, downY);
                    if (pressedIndex < 0) close();
                    mode = MENU_TOUCH;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MENU_TOUCH) return true;
                float dx = ev.getX() - downX;
                if (mode == NONE && dx < -touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY) && beginSwipe()) {
                    mode = SWIPING;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mode == SWIPING) {
                    rowView.setTranslationX(Math.max(-menuWidth, Math.min(0, dx)));
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int was = mode;
                mode = NONE;
                if (was == MENU_TOUCH) {
                    if (pressedIndex >= 0 && ev.getActionMasked() == MotionEvent.ACTION_UP && menuIndexAt(ev.getX(), ev.getY()) == pressedIndex) {
                        if (listener == null || !listener.onMenuItemClick(rowPos, menu, pressedIndex)) close();
                    }
                    return true;
                }
                if (was == SWIPING) {
                    open = -rowView.getTranslationX() > menuWidth / 2f;
                    if (open) rowView.setTranslationX(-menuWidth);
                    else close();
                    invalidate();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Builds the menu of the row under the finger; false when the row has no menu. */
    private boolean beginSwipe() {
        int pos = pointToPosition((int) downX, (int) downY);
        if (pos == INVALID_POSITION || creator == null || getAdapter() == null) return false;
        int viewType = getAdapter().getItemViewType(pos);
        View v = getChildAt(pos - getFirstVisiblePosition());
        if (v == null || viewType < 0) return false;
        SwipeMenu m = new SwipeMenu(getContext());
        m.setViewType(viewType);
        creator.create(m);
        int width = 0;
        for (SwipeMenuItem item : m.items) width += item.getWidth();
        if (width <= 0) return false;
        rowView = v;
        rowPos = pos - getHeaderViewsCount();
        menu = m;
        menuWidth = width;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    private int menuIndexAt(float x, float y) {
        if (!open || rowView == null || y < rowView.getTop() || y > rowView.getBottom()) return -1;
        float left = rowView.getRight() - menuWidth;
        for (int i = 0; i < menu.items.size(); i++) {
            float right = left + menu.items.get(i).getWidth();
            if (x >= left && x < right) return i;
            left = right;
        }
        return -1;
    }

    private void close() {
        if (rowView != null) rowView.setTranslationX(0);
        rowView = null;
        menu = null;
        open = false;
        invalidate();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // a relayout that put another row (or none) where the swiped row was closes its menu
        if (rowView != null && getChildAt(rowPos + getHeaderViewsCount() - getFirstVisiblePosition()) != rowView) close();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rowView == null || menu == null || rowView.getTranslationX() >= 0) return;
        int top = rowView.getTop(), bottom = rowView.getBottom();
        float left = rowView.getRight() + rowView.getTranslationX();
        canvas.save();
        canvas.clipRect(left, top, rowView.getRight(), bottom);
        for (SwipeMenuItem item : menu.items) {
            int w = item.getWidth();
            if (item.getBackground() != null) {
                item.getBackground().setBounds((int) left, top, (int) left + w, bottom);
                item.getBackground().draw(canvas);
            }
            if (item.getTitle() != null) {
                paint.setColor(item.getTitleColor());
                paint.setTextSize(item.getTitleSize());
                canvas.drawText(item.getTitle(), left + w / 2f, (top + bottom) / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            }
            left += w;
        }
        canvas.restore();
    }
}
