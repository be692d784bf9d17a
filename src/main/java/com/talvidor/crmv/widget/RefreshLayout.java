package com.talvidor.crmv.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvidor.crmv.listener.OnListLoadListener;

/**
 * Pull-down refresh of SwipeRefreshLayout plus load-more: when the user stops scrolling the list
 * at its last row, the layout marks itself loading (a footer row shows) and calls onLoad.
 * The caller ends it with setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {

    private ListView listView;
    private OnListLoadListener loadListener;
    private boolean loading;
    private TextView footer;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && loadListener != null && !loading && !isRefreshing()
                        && view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
                    setLoading(true);
                    loadListener.onLoad();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setOnListLoadListener(OnListLoadListener listener) {
        this.loadListener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (listView == null) {
            return;
        }
        if (footer == null) {
            footer = new TextView(getContext());
            footer.setText("加载中...");
            footer.setGravity(Gravity.CENTER);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            footer.setPadding(0, pad, 0, pad);
        }
        listView.removeFooterView(footer);
        if (loading) {
            listView.addFooterView(footer, null, false);
        }
    }
}
