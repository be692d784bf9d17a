// Stand-in for the Baidu location SDK's LocationClientOption: keeps the options it is given.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    public boolean openGps;
    public String coorType = "gcj02", addrType, prodName;
    public int scanSpan, timeOut;
    LocationMode mode = LocationMode.Hight_Accuracy;
    boolean ignoreCacheException, needLocationDescribe, needAddress, needDeviceDirect, needPoiList;

    public void setOpenGps(boolean v) { openGps = v; }

    public void setCoorType(String v) { coorType = v; }

    public void setAddrType(String v) { addrType = v; }

    public void setProdName(String v) { prodName = v; }

    public void setScanSpan(int v) { scanSpan = v; }

    public void setTimeOut(int v) { timeOut = v; }

    public void setLocationMode(LocationMode v) { mode = v; }

    public void SetIgnoreCacheException(boolean v) { ignoreCacheException = v; }

    public void setIsNeedLocationDescribe(boolean v) { needLocationDescribe = v; }

    public void setIsNeedAddress(boolean v) { needAddress = v; }

    public void setNeedDeviceDirect(boolean v) { needDeviceDirect = v; }

    public void setIsNeedLocationPoiList(boolean v) { needPoiList = v; }
}
