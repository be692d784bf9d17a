package com.talvidor.crmv.widget.wheelview;

/**
 * 项更改时侦听器的接口。
 */
public interface OnWheelChangedListener {
    /**
     * 当前项目已更改
     *
     * @param wheel 车轮视图，其状态已更改
     * @param oldValue the old value of current item
     * @param newValue 电流项目的新值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
