/*
 * Keeps one shared location client and one shared geocoder, both held in static fields.
 * startLocation replaces any running client, configures it, registers the caller's listener and
 * requests a fix; stopLocation ends it. Each geocoding call likewise destroys the previous
 * GeoCoder before starting its own lookup, whose answer arrives through the listener passed in.
 */
package com.talvidor.crmv.util;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;

public class LocationUtil {
	public static final String TAG = "LocationUtil";

	/**
	 * Shared by every caller; only startLocation creates it, and stopLocation or onDestroy clears
	 * it.
	 */
	private static LocationClient locationClient = null;

	private static GeoCoder geoCoder = null;

	public static void startLocation(final Context context, BDLocationListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("invalid listener: " + listener);
		}
		// Stopping first means a second call drops the earlier client and its listener, so only
		// the latest listener receives fixes.
		stopLocation();

		// 实例化LocationClient类
		locationClient = new LocationClient(context);

		// 定位初始化
		LocationClientOption option = new LocationClientOption();

		option.setOpenGps(true);// 打开GPS
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("bd09ll");// 返回百度经纬度坐标系
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式为高精度
		option.SetIgnoreCacheException(true);
		option.setTimeOut(10000);
		// The options are applied before start, so the first fix already uses GPS, includes
		// address data and is in the bd09ll coordinate type.
		locationClient.setLocOption(option);

		// 注册定位监听
		locationClient.registerLocationListener(listener);

		// 开始定位
		locationClient.start();
		
		if (NetworkUtil.isNetworkConnected(context)) {
			// 发出请求
			locationClient.requestLocation();

		} else {
			locationClient.requestLocation();
		}
	}

	public static void stopLocation() {
		if (locationClient != null) {
			locationClient.stop();
			locationClient = null;
		}
	}

	protected void onDestroy() {
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
			locationClient = null;
		}
	}

	/** Looks up the point of an address; the answer goes to listener.onGetGeoCodeResult. */
	public static void startGeoCoder(String address, OnGetGeoCoderResultListener listener) {
		// Destroying first keeps a single GeoCoder alive; the one from an earlier call is
		// destroyed even if its lookup has not answered yet.
		releaseGeoCoder();
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(listener);
		geoCoder.geocode(new GeoCodeOption().address(address));
	}

	/** Looks up the address of a point; the answer goes to listener.onGetReverseGeoCodeResult. */
	public static void startReverseGeoCoder(LatLng point, OnGetGeoCoderResultListener listener) {
		releaseGeoCoder();
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(listener);
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(point));
	}

	private static void releaseGeoCoder() {
		if (geoCoder != null) {
			geoCoder.destroy();
			geoCoder = null;
		}
	}
}
