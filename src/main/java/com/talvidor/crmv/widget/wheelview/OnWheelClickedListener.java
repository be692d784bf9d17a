package com.talvidor.crmv.widget.wheelview;

/**
	 * 接口点击车轮视图项目。
	 */
	public interface OnWheelClickedListener {
	    /**
	     * 当车轮上的项目被点击时调用。
	     * @param wheel 车轮已被点击。
	     * @param itemIndex 项目索引
	     */
	    void onItemClicked(WheelView wheel, int itemIndex);
	}
