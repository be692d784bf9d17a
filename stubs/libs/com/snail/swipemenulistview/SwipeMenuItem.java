// Stand-in for the SwipeMenuListView library (com.snail.swipemenulistview.SwipeMenuItem): one button of a swipe menu.
package com.snail.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    private final Context context;
    private int id, width, titleColor, titleSize;
    private Drawable background;
    private String title;

    public SwipeMenuItem(Context context) { this.context = context; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public Drawable getBackground() { return background; }
    public void setBackground(Drawable background) { this.background = background; }
    /** Width in px. */
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getTitleColor() { return titleColor; }
    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }
    /** Text size in px. */
    public int getTitleSize() { return titleSize; }
    public void setTitleSize(int titleSize) { this.titleSize = titleSize; }
}
