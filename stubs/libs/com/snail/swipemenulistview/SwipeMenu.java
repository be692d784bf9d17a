// Stand-in for the SwipeMenuListView library (com.snail.swipemenulistview.SwipeMenu): the items behind one swiped row.
package com.snail.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final Context context;
    final List<SwipeMenuItem> items = new ArrayList<>();
    private int viewType;

    public SwipeMenu(Context context) { this.context = context; }

    public Context getContext() { return context; }

    /** The adapter's item view type of the row this menu belongs to. */
    public int getViewType() { return viewType; }
    public void setViewType(int viewType) { this.viewType = viewType; }

    public void addMenuItem(SwipeMenuItem item) { items.add(item); }

    public SwipeMenuItem getMenuItem(int index) { return items.get(index); }
}
