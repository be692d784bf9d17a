// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout.api.RefreshHeader): the view shown above the content while pulling down.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshHeader {
    /** The header view; the layout adds it above its content. */
    View getView();

    /** Pull progress: offset px pulled so far, height px the header needs to trigger (percent = offset / height). */
    default void onMoving(float percent, int offset, int height) {}

    default void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {}
}
