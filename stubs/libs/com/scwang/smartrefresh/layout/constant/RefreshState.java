// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout.constant.RefreshState): states shown to header and footer.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None, PullDownToRefresh, ReleaseToRefresh, Refreshing, RefreshFinish, PullUpToLoad, ReleaseToLoad, Loading, LoadFinish
}
