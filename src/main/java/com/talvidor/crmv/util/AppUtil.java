package com.talvidor.crmv.util;

import android.app.Activity;
import android.webkit.MimeTypeMap;

import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.helper.UpgradeAppHelper;

import org.xutils.x;

import java.io.File;
import java.util.Locale;

public class AppUtil {

    public static String getCurrentAppVersion() {
        return DeviceHelper.INSTANCE.getAppVersion(x.app());
    }

    /**
     * Asks the version server for a newer app and offers it (UpgradeAppHelper); the check is the
     * same whether the user asked for it or not.
     */
    public static void updateApp(Activity activity, boolean byUser) {
        UpgradeAppHelper.INSTANCE.testVersionNumber(activity);
    }

    /** The MIME type for the file's extension; any type when it is unknown. */
    public static String getMIMEType(File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if ("apk".equals(extension)) return "application/vnd.android.package-archive";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "*/*" : type;
    }
}
