/*
 * Starts driving directions in an installed third-party map app toward a named destination at
 * given coordinates. goNav picks the app by comparing mapName to the three display-name constants
 * and calls the matching go method. That method builds an app-specific URI, parses it into an
 * Intent and starts it; parse failures are only logged. The install checks scan the device's
 * package list for the three package-name constants, and hasMap returns which of those packages
 * are present.
 */
package com.talvidor.crmv.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * 第三方地图坐标轴导航到某个目标地名
 *
 */
public class MapNavUtils {

    // 三个常量 表示地图的名称
    public static final String GAODE_MAP = "高德地图";
    public static final String BAIDU_MAP = "百度地图";
    public static final String TENCENT_MAP = "腾讯地图";
    // 对应第三方地图 应用的包名
    public static final String PN_GAODE_MAP = "com.autonavi.minimap";
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    public static final String PN_TENCENT_MAP = "com.tencent.map";
    
    
    public static boolean isGdMapInstalled(Context context) {
        return isInstallApk(context, PN_GAODE_MAP);
    }

    public static boolean isBaiduMapInstalled(Context context) {
        return isInstallApk(context, PN_BAIDU_MAP);
    }

    public static boolean isTencentMapInstalled(Context context) {
        return isInstallApk(context, PN_TENCENT_MAP);
    }

	/**
	 * mapName must equal GAODE_MAP, BAIDU_MAP or TENCENT_MAP. Any other string, including a
	 * package name returned by hasMap, starts nothing, and a null mapName throws
	 * NullPointerException.
	 */
	public static void goNav(String address, double lat, double lon,String mapName, Context context) {
		if (mapName.equals(GAODE_MAP)) {
			goGaodeMap(context, lat, lon, address);
        } else if (mapName.equals(BAIDU_MAP)) {
            goBaiduMap(context, lat, lon, address);
        } else if (mapName.equals(TENCENT_MAP)) {
            goTencentMap(context, lat, lon, address);
        }
	}
    
    /**
     * 判断 是否安装了对应的 APK包名
     * @param pkgname 包名
     */
    public static boolean isInstallApk(Context context, String pkgname) {
        PackageManager pom = context.getPackageManager();
        // This is a linear scan over every installed package, comparing names exactly; the 0 flag
        // asks for no extra package details.
        List<PackageInfo> pinfos = pom.getInstalledPackages(0);
        for (int i=0; i < pinfos.size(); i++) {
            PackageInfo inf = pinfos.get(i);
            if (inf.packageName.equals(pkgname)) {
                return true;
            }
        }
        return false;
    }
    
    public static List<String> mapsList(){
    	List<String> dataList = new ArrayList<String>();
    	dataList.add(PN_GAODE_MAP);
    	dataList.add(PN_BAIDU_MAP);
    	dataList.add(PN_TENCENT_MAP);
        return dataList;
    }

	/**
	 * 高德坐标到百度坐标
	 */
	public static double[] gaoDeToBaidu(double gd_lon,double gd_lat){
		double [] bd_lon_lat=new double[2];
		// Despite its name, this holds pi times 3000/180, the scale applied to the coordinates
		// inside the sine and cosine terms.
		double PI = 3.14159265358979324 * 3000.0 / 180.0;
		double x = gd_lon, y = gd_lat;
		// The point is treated as polar coordinates: radius z and angle theta each get a small
		// periodic nudge, then the result is shifted by 0.0065 in longitude and 0.006 in latitude.
		// For input (0, 0): z = 0 and theta = 0.000003, giving about (0.0065, 0.006).
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * PI);
		bd_lon_lat[0] = z * Math.cos(theta) + 0.0065;
		bd_lon_lat[1] = z * Math.sin(theta) + 0.006;
		return bd_lon_lat;
	}
	

    /**
     * 获取当前设备已安装的 地图APP 的包名
     */
    public static List<String> hasMap(Context context) {
        // The result holds package names in mapsList order, not the display names that goNav
        // expects.
        List<String>  pkgs = mapsList();
        List<String>  names = new ArrayList<String>();
        for (int i=0; i < pkgs.size(); i++) {
            boolean isHas = isInstallApk(context, pkgs.get(i));
            if (isHas) {
                names.add(pkgs.get(i));
            }
        }
        return names;
    }
	
    // 以下三个方法 用对应的APP 来显示 导航
    public static void goGaodeMap(Context context, double latitude, double longitude, String tagetName) {
        Intent intent = null;
        try {
            // The coordinates are passed through unconverted, latitude then longitude; only the
            // destination name is URI-encoded.
            intent = Intent.getIntent("amapuri://route/plan/?sid=&dname=" + Uri.encode(tagetName) + "&dlat=" + latitude + "&dlon=" + longitude + "&dev=0&t=" + 0);
            context.startActivity(intent); //启动调用
        } catch (URISyntaxException e) {
            Log.e("goError",e.getMessage());
        }
    }

    public static void goBaiduMap(Context context, double latitude, double longitude, String tagetName) {
    	
    	// Arguments go in longitude first and come back as [lon, lat], so geo[1] is written first
    	// to form latlng:lat,lon.
    	double [] geo=gaoDeToBaidu(longitude, latitude);
        Intent intent = null;
        try {
            intent = Intent.getIntent("intent://map/direction?" + "destination=latlng:" +geo[1]+","+geo[0]+"|name:"+Uri.encode(tagetName)+
                    "&region="+"&" +"src=#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            context.startActivity(intent); //启动调用
        } catch (URISyntaxException e) {
            Log.e("goError",e.getMessage());
        }
    }

    public static void goTencentMap(Context context, double latitude, double longitude, String tagetName) {
        Intent intent = null;
        try {
            // tocoord takes latitude then longitude, and no coordinate conversion is applied here.
            intent = Intent.getIntent("qqmap://map/routeplan?type=drive&policy=0&referer=YOUR_REFERER&to="+Uri.encode(tagetName)+"&tocoord="+latitude+","+longitude+"");
            context.startActivity(intent); //启动调用
        } catch (URISyntaxException e) {
            Log.e("goError",e.getMessage());
        }
    }
}
