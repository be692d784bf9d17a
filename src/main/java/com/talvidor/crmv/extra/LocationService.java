package com.talvidor.crmv.extra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.Des;
import com.talvidor.crmv.util.UrlUtil;

import java.util.Date;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.x;

public class LocationService extends Service implements BDLocationListener, HttpCallbackListener {

    private LocationClient locationClient;
    private String addrStr;
    private double longitude;
    private double latitude;
    private static final int MINUTES = 5 * 60 * 1000;
    private String format;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.logo);
        builder.setTicker("程序后台提交轨迹中...");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentText("程序后台提交轨迹中...");
        builder.setContentTitle("示例CRM");
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        startForeground(1, notification);
        initLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long triggerAtTime = SystemClock.elapsedRealtime() + MINUTES;
        Intent i = new Intent(this, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
        startLocation();
        return super.onStartCommand(intent, flags, startId);
    }

    public void initLocation() {
        stopLocation();
        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setAddrType("all");// 返回的定位结果包含地址信息
        option.setCoorType("bd09ll");// 设置坐标类型
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.SetIgnoreCacheException(true);
        option.setProdName(Global.APP_PACKAGE);
        option.setTimeOut(10000);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(this); // 注册监听函数
        locationClient.start();
        locationClient.requestLocation();
    }

    public void startLocation() {
        locationClient.start();
        locationClient.requestLocation();
    }

    public void stopLocation() {
        // 停止定位服务
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        manager.cancel(pi);
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient = null;
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        format = Global.DATEFORMAT.format(new Date());
        if (bdLocation != null) {
            addrStr = bdLocation.getAddrStr();
            longitude = bdLocation.getLongitude();
            latitude = bdLocation.getLatitude();
        }
        locationClient.stop();
        updateLocation(addrStr, longitude, latitude, format);
    }

    private void updateLocation(String addrstr, double longitude, double latitude, String format) {
        CommonRequestParams requestParams = new CommonRequestParams(Global.BASEURL + "locus/insert");
        requestParams.addQueryStringParameter("moduleId", "locus");
        requestParams.addQueryStringParameter("location", addrstr + "");
        requestParams.addQueryStringParameter("longitude", longitude + "");
        requestParams.addQueryStringParameter("latitude", latitude + "");
        requestParams.addQueryStringParameter("submitDate", format);
        requestParams.addQueryStringParameter("locusDate", format);
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex instanceof HttpException && ((HttpException) ex).getCode() == 401) {
                    login();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void login() {
        try {
            int currentPage = Global.getSettingInt("wbwy_currentpage");
            if (currentPage==0) {
                String username = Des.deCrypto(Global.getSettingString("wbwy_username"), "CHANGEME");
                String password = Des.deCrypto(Global.getSettingString("wbwy_password"), "CHANGEME");
                if("".equals(username)||"".equals(password)){
                    return;
                }
                String url = UrlUtil.getUrl("login");
                CommonRequestParams rp = new CommonRequestParams(url);
                rp.addQueryStringParameter("email", username);
                rp.addBodyParameter("password", password);
                rp.addQueryStringParameter("loginKind", "2");
                rp.addQueryStringParameter("clentType", "android");
                rp.addQueryStringParameter("macAddress", Global.MAC_ADDRESS);
                rp.addQueryStringParameter("phoneModel", Global.PHONE_MODEL);
                x.http().post(rp, CommonHttpCallback.getCallback(this, 0));
            } else if (1 == currentPage) {
                String userId = Des.deCrypto(Global.getSettingString("wbwy_userid"), "CHANGEME");
                String account = Des.deCrypto(Global.getSettingString("wbwy_account"), "CHANGEME");
                String password2 = Des.deCrypto(Global.getSettingString("wbwy_password2"), "CHANGEME");
                String url = UrlUtil.getUrl("login");
                CommonRequestParams rp = new CommonRequestParams(url);
                rp.addQueryStringParameter("userId", userId);
                rp.addQueryStringParameter("account", account);
                rp.addBodyParameter("password", password2);
                rp.addQueryStringParameter("loginKind", "2");
                rp.addQueryStringParameter("clentType", "android");
                rp.addQueryStringParameter("macAddress", Global.MAC_ADDRESS);
                rp.addQueryStringParameter("phoneModel", Global.PHONE_MODEL);
                x.http().post(rp, CommonHttpCallback.getCallback(this, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONObject json, int resultCode, String result) {
        updateLocation(addrStr, longitude, latitude, format);
    }

    @Override
    public void onError(int resultCode, String result) {

    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }
}
