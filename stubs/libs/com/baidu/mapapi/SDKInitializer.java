// Stand-in for the Baidu Map SDK (com.baidu.mapapi): no map engine, key or tile service here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
