package com.talvidor.crmv.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities that register here, so that all can be closed at once.
 */
public class ExitAppUtils {
    private static final ExitAppUtils instance = new ExitAppUtils();
    private final List<Activity> mActivityList = new ArrayList<>();

    public static ExitAppUtils getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        mActivityList.add(activity);
    }

    public void delActivity(Activity activity) {
        mActivityList.remove(activity);
    }

    public List<Activity> getmActivityList() {
        return mActivityList;
    }

    /** Finishes every registered activity. */
    public void finish() {
        for (Activity activity : new ArrayList<>(mActivityList)) {
            activity.finish();
        }
        mActivityList.clear();
    }
}
