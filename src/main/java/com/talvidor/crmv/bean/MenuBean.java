package com.talvidor.crmv.bean;

/** One entry of a popup menu: title, icon and what a tap does. */
public class MenuBean {
    public interface OnItemClickListener {
        void onItemClick();
    }

    private String title;
    private int iconRes;
    private OnItemClickListener onItemClickListener;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getIconRes() { return iconRes; }
    public void setIconRes(int iconRes) { this.iconRes = iconRes; }
    public OnItemClickListener getOnItemClickListener() { return onItemClickListener; }
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) { this.onItemClickListener = onItemClickListener; }
}
