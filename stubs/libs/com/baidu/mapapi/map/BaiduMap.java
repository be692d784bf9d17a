// Stand-in for the Baidu Map SDK's BaiduMap: keeps the status, overlays, location data and listeners it
// is given; nothing is drawn and no tap ever comes from a map here.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public static class UiSettings {
        boolean overlooking = true, allGestures = true;

        public void setOverlookingGesturesEnabled(boolean enabled) {
            overlooking = enabled;
        }

        public void setAllGesturesEnabled(boolean enabled) {
            allGestures = enabled;
        }
    }

    private final UiSettings uiSettings = new UiSettings();
    final List<Object> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(null, 12);
    private MyLocationData locationData;
    private InfoWindow infoWindow;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    OnMapClickListener mapClickListener;
    OnMyLocationClickListener myLocationClickListener;
    OnMarkerClickListener markerClickListener;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        mapClickListener = l;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener l) {
        myLocationClickListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update != null) status = update.applyTo(status);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options instanceof MarkerOptions ? new Marker((MarkerOptions) options) : options);
    }

    public void addOverlays(List<? extends OverlayOptions> options) {
        for (OverlayOptions o : options) addOverlay(o);
    }

    public void clear() {
        overlays.clear();
        infoWindow = null;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }
}
