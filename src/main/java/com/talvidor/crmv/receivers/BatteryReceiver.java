package com.talvidor.crmv.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.talvidor.crmv.helper.DeviceHelper;

/**
 * Keeps the battery level (percent, e.g. "85") in DeviceHelper.batteryPercent from
 * ACTION_BATTERY_CHANGED; it is sent as eleQuantity with outside-record submits.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            DeviceHelper.INSTANCE.setBatteryPercent(String.valueOf(level * 100 / scale));
        }
    }
}
