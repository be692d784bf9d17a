package com.talvidor.crmv.helper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.FileProvider
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.util.AppUtil
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

object FileHelper {

    /**
     * A copy of the picture at most 1280 pixels on its longer side, as JPEG in the cache
     * (cacheDir/tempFile, emptied by Global.clearCacheImages). "" when it cannot be read.
     */
    fun compressImage(context: Context?, imagePath: String): String {
        if (context == null || !File(imagePath).exists()) return ""
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imagePath, bounds)
        var sampleSize = 1
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > 1280) sampleSize *= 2
        val bitmap = BitmapFactory.decodeFile(imagePath, BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: return ""
        return InternalStorageHelper.saveTempImage(context, "${System.currentTimeMillis()}_${File(imagePath).nameWithoutExtension}.jpg", bitmap) ?: ""
    }

    /**
     * Writes the name, location and date as a watermark in the lower left corner of a copy of the
     * picture, and gives the copy's path (null when the picture cannot be read or written).
     */
    fun drawTextToImage(context: Context, file: File, name: String, location: String, date: String, color: Int): String? {
        val source = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = bitmap.width / 24f
        }
        val canvas = Canvas(bitmap)
        listOf(name, location, date).filter { it.isNotEmpty() }.reversed().forEachIndexed { index, line ->
            canvas.drawText(line, paint.textSize, bitmap.height - paint.textSize * (1.5f * index + 1), paint)
        }
        val out = File(file.parentFile, "WM_${file.name}")
        return if (save(bitmap, out, Bitmap.CompressFormat.JPEG)) out.absolutePath else null
    }

    /**
     * Puts a white background under a (transparent) signature picture, in place.
     */
    fun drawWhiteBgToImage(file: File) {
        val source = BitmapFactory.decodeFile(file.absolutePath) ?: return
        val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawBitmap(source, 0f, 0f, null)
        }
        save(bitmap, file, Bitmap.CompressFormat.PNG)
    }

    private fun save(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat) = try {
        FileOutputStream(file).use { bitmap.compress(format, 100, it) }
    } catch (e: IOException) {
        e.printStackTrace()
        false
    }

    /**
     * Opens a local document with an app for its type; false when none can.
     */
    fun openOfficeFile(context: Context, file: File): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, "com.talvidor.crmv.fileprovider", file), AppUtil.getMIMEType(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (intent.resolveActivity(context.packageManager) == null) return false
        context.startActivity(intent)
        return true
    }

    /**
     * Uploads, one after another, the files that have a "localPath" (base/uploadFile, field
     * "file") and gives the list back with each of them replaced by
     * {"id":"<account id>-<millis>-<nn>","name":<serverFile>,"orgName":<orgName>}. Files without
     * a local path stay as they are; a file that fails to upload is left out.
     */
    fun uploadFiles(context: Context?, files: List<JSONObject>, response: (List<JSONObject>) -> Unit) {
        val result = mutableListOf<JSONObject>()
        fun next(index: Int) {
            if (index == files.size) {
                response(result)
                return
            }
            val file = files[index]
            val localPath = file.parseString("localPath")
            if (localPath.isEmpty()) {
                result.add(file)
                next(index + 1)
                return
            }
            HttpRequestHelper.xHttpUploadFile(UrlHelper.uploadFileUrl, localPath) { success, data ->
                if (success && data.parseBoolean("success")) {
                    result.add(JSONObject()
                            .put("id", "${LoginHelper.accountModel.id}-${Date().time}-${String.format("%02d", index + 1)}")
                            .put("name", data.parseString("serverFile"))
                            .put("orgName", data.parseString("orgName")))
                }
                next(index + 1)
            }
        }
        next(0)
    }
}
