/*
 * Shrinks an image file to about screen size, writes it as a JPEG through FileSizeUtil, and posts
 * it as a multipart upload whose response reaches the listener through CommonHttpCallback tagged
 * with CODE_UPLOAD.
 */
package com.talvidor.crmv.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.x;

public class FileUtil {
    public static final int CODE_UPLOAD = 1;
    public static Callback.Cancelable uploadFile(Activity activity, String filePath, HttpCallbackListener listener) {
        File file = new File(filePath);
        // A missing file returns null instead of a Cancelable, so callers must check for it.
        if (!file.exists()) {
            return null;
        }

        BitmapFactory.Options options = FileSizeUtil.getBitmapOptions(file.getPath());

        int windowW = Math.max(activity.getWindowManager().getDefaultDisplay().getWidth(),
                activity.getWindowManager().getDefaultDisplay().getHeight());

        Log.e("11", String.valueOf(activity.getWindowManager().getDefaultDisplay().getWidth()));
        Log.e("12", String.valueOf(activity.getWindowManager().getDefaultDisplay().getHeight()));

        Log.e("13", String.valueOf(options.outWidth));
        Log.e("14", String.valueOf(options.outHeight));

        int imgW = Math.max(options.outWidth, options.outHeight);

        //图片长边不小于屏幕长边时，按两者比例缩小
        int n = 1;
        if (windowW <= imgW) {
            // Integer ratio of the long edges: with a 1920 screen edge, a 4000 image edge gives n
            // = 2 and halves both sides, while a 3000 edge gives 3000/1920 = 1 and keeps the size.
            n = Math.max(windowW, imgW) / Math.min(windowW, imgW);
        }

        String path = FileSizeUtil.compressBitmap(activity, file.getAbsolutePath(),
                Bitmap.CompressFormat.JPEG, options.outWidth / n, options.outHeight / n, false);
        File newFile = new File(path);

        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("uploadFile"));
        params.addBodyParameter("file", newFile);//以multipart发送文件
        // Name and extension are cut from the original path, not from the compressed file; with no
        // dot in the path, the whole path becomes the mimeType.
        params.addBodyParameter("fileName", filePath.substring(filePath.lastIndexOf("/") + 1));
        params.addBodyParameter("mimeType", filePath.substring(filePath.lastIndexOf(".") + 1));

        return x.http().post(params, new CommonHttpCallback(listener, CODE_UPLOAD));
    }
}
