package com.talvidor.crmv.widget.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 车轮视图适配器的接口。
 */
public interface WheelViewAdapter {

	/**
	 * 获取视图适配器的项目。项目可从类中获取任何类 android.view.View 以及它的衍生物
	 * 项目被查看后，小部件将只调用适配器方法。它们可能是
	 * 替换的示例为较小的视图值，但此示例的状态除外 它将被丢弃，替换为新获取的视图
	 * 
	 * @param index 小部件中项目的位置
	 * @param convertView 可重复使用的视图（如果适用）
	 * @param parent 视图插入到可视图中（永远不会为null）
	 * @return 对应于指定索引处小部件项的most-suitable可视图
	 */
	public View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * 获取适配器属性的项目数
	 * 
	 * @return 边界[0 - max)中指定的项目数
	 */
	public int getItemsCount();

	/**
	 * 获取到指定项的可视化表示
	 * 
	 * @param convertView 可重复使用的视图（如果适用）
	 * @param parent 视图插入到可视图中（永远不会为null）
	 * @return 指定索引中项目的most-suitable可视图
	 */
	public View getEmptyItem(View convertView, ViewGroup parent);

	/**
	 * 注册数据模型观察程序
	 * 
	 * @param observer DataSetObserver
	 */
	public void registerDataSetObserver(DataSetObserver observer);

	/**
	 * 取消注册数据模型观察程序
	 * 
	 * @param observer DataSetObserver
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
}
