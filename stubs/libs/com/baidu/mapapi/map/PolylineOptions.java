// Stand-in for the Baidu Map SDK's PolylineOptions: keeps what it is given.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    int width, color;
    List<LatLng> points;

    public PolylineOptions width(int w) { width = w; return this; }

    public PolylineOptions color(int c) { color = c; return this; }

    public PolylineOptions points(List<LatLng> p) { points = p; return this; }
}
