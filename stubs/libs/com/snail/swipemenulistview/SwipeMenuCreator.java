// Stand-in for the SwipeMenuListView library (com.snail.swipemenulistview.SwipeMenuCreator): fills the menu of one row.
package com.snail.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
