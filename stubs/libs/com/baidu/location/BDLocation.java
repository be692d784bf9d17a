// Stand-in for the Baidu location SDK's BDLocation: one position fix, as LocationClient makes it.
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    double latitude, longitude;
    String addrStr = "", province = "", city = "";
    int locType = TypeNetWorkLocation;
    private final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getAddrStr() { return addrStr; }

    public String getLocationDescribe() { return addrStr; }

    public String getProvince() { return province; }

    public String getCity() { return city; }

    public String getTime() { return time; }

    public int getLocType() { return locType; }

    public float getRadius() { return 0; }

    public float getDirection() { return 0; }

    public float getSpeed() { return 0; }

    public int getSatelliteNumber() { return 0; }

    public double getAltitude() { return 0; }

    public int getOperators() { return 0; }

    public List<Poi> getPoiList() { return new ArrayList<>(); }
}
