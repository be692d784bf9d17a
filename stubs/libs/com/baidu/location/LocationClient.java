// Stand-in for the Baidu location SDK's LocationClient: no GPS/Wi-Fi/cell positioning here. Each start()
// or requestLocation() of a started client delivers, on the main thread, one fix read from this
// machine's settings: system properties stub.location.lat / stub.location.lng (default 0) and
// stub.location.addr (default "").
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started, pending;

    public LocationClient(Context context) {
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener l) {
        listeners.add(l);
    }

    public void registerLocationListener(BDAbstractLocationListener l) {
        listeners.add(l::onReceiveLocation);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        requestLocation();
    }

    public void stop() {
        started = false;
    }

    public int requestLocation() {
        if (!started || pending) return started ? 0 : 1;
        pending = true;
        main.post(() -> {
            pending = false;
            if (!started) return;
            BDLocation loc = new BDLocation();
            loc.latitude = Double.parseDouble(System.getProperty("stub.location.lat", "0"));
            loc.longitude = Double.parseDouble(System.getProperty("stub.location.lng", "0"));
            loc.addrStr = System.getProperty("stub.location.addr", "");
            for (BDLocationListener l : new ArrayList<>(listeners)) if (started) l.onReceiveLocation(loc);
        });
        return 0;
    }
}
