package com.talvidor.crmv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Picture sizes and shrunk copies of pictures for upload (in cacheDir/tempFile, emptied by Global.clearCacheImages). */
public class FileSizeUtil {
    /** The picture's size (outWidth, outHeight) without reading its pixels. */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** A copy of the picture scaled to width x height in the given format; the original path when it cannot be made. */
    public static String compressBitmap(Context context, String path, Bitmap.CompressFormat format, int width, int height, boolean filter) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null || width <= 0 || height <= 0) return path;
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, filter);
        File dir = new File(context.getCacheDir(), "tempFile");
        dir.mkdirs();
        File out = new File(dir, System.currentTimeMillis() + "_" + new File(path).getName());
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(format, 90, stream);
            return out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
    }
}
