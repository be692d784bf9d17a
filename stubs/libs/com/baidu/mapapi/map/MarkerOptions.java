// Stand-in for the Baidu Map SDK's MarkerOptions: keeps what it is given.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean visible = true;
    Bundle extraInfo;
    String title;

    public MarkerOptions position(LatLng p) { position = p; return this; }

    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }

    public MarkerOptions visible(boolean v) { visible = v; return this; }

    public MarkerOptions extraInfo(Bundle b) { extraInfo = b; return this; }

    public MarkerOptions title(String t) { title = t; return this; }
}
