package com.talvidor.crmv.widget.wheelview;

/**
 * 滚轮滚动事件监听器的接口。
 */
public interface OnWheelScrollListener {
	/** 当滚动开始时调用。 */
	void onScrollingStarted(WheelView wheel);

	/** 当滚动结束时调用。 */
	void onScrollingFinished(WheelView wheel);
}
