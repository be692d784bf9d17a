// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout.SmartRefreshLayout): a container around one content view
// with pull-down-to-refresh and pull-up-to-load-more, in a plain form (no animation, the content follows the finger).
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private RefreshHeader header;
    private RefreshFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableRefresh = true, enableLoadMore = true, enableNestedScroll;
    private int headerHeight, footerHeight, offset;
    private RefreshState state = RefreshState.None;
    private float downY;
    private int dragDir; // 1 pulling down, -1 pulling up, 0 not dragging

    public SmartRefreshLayout(Context context) { this(context, null); }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = footerHeight = dp(60);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    public RefreshLayout setOnRefreshListener(OnRefreshListener l) { refreshListener = l; return this; }
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener l) { loadMoreListener = l; return this; }
    public RefreshLayout setEnableRefresh(boolean enabled) { enableRefresh = enabled; return this; }
    @Override public RefreshLayout setEnableLoadMore(boolean enabled) { enableLoadMore = enabled; return this; }
    public RefreshLayout setEnableNestedScroll(boolean enabled) { enableNestedScroll = enabled; return this; }

    public RefreshLayout setHeaderHeight(float heightDp) {
        headerHeight = dp(heightDp);
        if (header != null) {
            header.getView().getLayoutParams().height = headerHeight;
            header.getView().requestLayout();
            moveTo(offset);
        }
        return this;
    }

    public RefreshLayout setRefreshHeader(RefreshHeader h) {
        if (header != null) removeView(header.getView());
        header = h;
        addView(h.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
        moveTo(offset);
        return this;
    }

    public RefreshLayout setRefreshFooter(RefreshFooter f) {
        if (footer != null) removeView(footer.getView());
        footer = f;
        addView(f.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight, Gravity.BOTTOM));
        moveTo(offset);
        return this;
    }

    /** Shows the refreshing header and calls the refresh listener (posted, so a listener set just after is used). */
    @Override
    public boolean autoRefresh() {
        if (state != RefreshState.None) return false;
        startRefresh();
        main.post(() -> { if (state == RefreshState.Refreshing && refreshListener != null) refreshListener.onRefresh(this); });
        return true;
    }

    @Override
    public RefreshLayout finishRefresh() {
        if (state == RefreshState.Refreshing) finish(RefreshState.RefreshFinish);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state == RefreshState.Loading) finish(RefreshState.LoadFinish);
        return this;
    }

    private void startRefresh() {
        if (header == null) setRefreshHeader(new ClassicsHeader(getContext()));
        setState(RefreshState.Refreshing);
        moveTo(headerHeight);
    }

    private void finish(RefreshState done) {
        setState(done);
        moveTo(0);
        setState(RefreshState.None);
    }

    private void setState(RefreshState s) {
        RefreshState old = state;
        if (old == s) return;
        state = s;
        if (header != null) header.onStateChanged(this, old, s);
        if (footer != null) footer.onStateChanged(this, old, s);
    }

    /** The content is the first child that is neither header nor footer. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if ((header == null || v != header.getView()) && (footer == null || v != footer.getView())) return v;
        }
        return null;
    }

    private void moveTo(int off) {
        offset = off;
        View c = content();
        if (c != null) c.setTranslationY(off);
        if (header != null) header.getView().setTranslationY(Math.max(off, 0) - headerHeight);
        if (footer != null) footer.getView().setTranslationY(Math.min(off, 0) + footerHeight);
    }

    /** Which way a drag of dy may pull: down at the top of the content, up at its bottom. */
    private int direction(float dy) {
        if (state != RefreshState.None || Math.abs(dy) < touchSlop) return 0;
        View c = content();
        if (dy > 0 && enableRefresh && refreshListener != null && (c == null || !c.canScrollVertically(-1))) return 1;
        if (dy < 0 && enableLoadMore && loadMoreListener != null && (c == null || !c.canScrollVertically(1))) return -1;
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            dragDir = 0;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && dragDir == 0) {
            dragDir = direction(e.getY() - downY);
        }
        return dragDir != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                dragDir = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragDir == 0) dragDir = direction(e.getY() - downY);
                if (dragDir != 0) drag((e.getY() - downY) / 2);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragDir != 0) release();
                dragDir = 0;
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }

    private void drag(float dy) {
        if (dragDir > 0) {
            if (header == null) setRefreshHeader(new ClassicsHeader(getContext()));
            int off = (int) Math.max(dy, 0);
            moveTo(off);
            setState(off >= headerHeight ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
            header.onMoving(off / (float) headerHeight, off, headerHeight);
        } else {
            if (footer == null) setRefreshFooter(new ClassicsFooter(getContext()));
            int off = (int) Math.min(dy, 0);
            moveTo(off);
            setState(-off >= footerHeight ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
            footer.onMoving(-off / (float) footerHeight, -off, footerHeight);
        }
    }

    private void release() {
        if (state == RefreshState.ReleaseToRefresh) {
            startRefresh();
            refreshListener.onRefresh(this);
        } else if (state == RefreshState.ReleaseToLoad) {
            setState(RefreshState.Loading);
            moveTo(-footerHeight);
            loadMoreListener.onLoadMore(this);
        } else {
            moveTo(0);
            setState(RefreshState.None);
        }
    }
}
