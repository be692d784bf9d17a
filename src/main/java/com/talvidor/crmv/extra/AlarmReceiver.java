package com.talvidor.crmv.extra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Woken by LocationService's alarm: starts the service again, which sends the next position and sets the next alarm. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, LocationService.class));
    }
}
