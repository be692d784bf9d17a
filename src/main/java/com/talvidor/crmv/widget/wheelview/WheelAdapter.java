package com.talvidor.crmv.widget.wheelview;

/**
 * 车轮数据适配器接口。
 */
public interface WheelAdapter {

	/**
	 * 获取项目数量
	 *
	 * @return 此适配器中的项目数
	 */
	int getItemsCount();

	/**
	 * 获取车轮指定索引的项目
	 * 
	 * @param index 项目位置，从0开始
	 * @return 请求的项目或null
	 */
	String getItem(int index);

	/**
	 * 获取项目的最大长度。
	 *
	 * @return 适配器中项目的最大长度
	 */
	int getMaximumLength();
}
