// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout.api.RefreshFooter): the view shown below the content while pulling up.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshFooter {
    View getView();

    /** Pull progress: offset px pulled up so far, height px the footer needs to trigger. */
    default void onMoving(float percent, int offset, int height) {}

    default void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {}
}
