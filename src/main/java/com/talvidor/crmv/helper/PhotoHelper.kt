package com.talvidor.crmv.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Intents for the camera and the gallery, and local copies of picked pictures. An intent no app
 * on the device can handle gives null.
 */
object PhotoHelper {
    private const val AUTHORITY = "com.talvidor.crmv.fileprovider"

    private fun Intent.ifHandled(context: Context?) = if (context != null && resolveActivity(context.packageManager) != null) this else null

    /** The camera writes the picture to file. */
    fun goCamera(context: Context?, file: File): Intent? {
        if (context == null) return null
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, AUTHORITY, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .ifHandled(context)
    }

    fun goAlbum(context: Context?) =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*").ifHandled(context)

    /** The system picker cannot limit the count; the pictures come back in clipData. */
    fun goAlbumOfMany(context: Context?, maxSelection: Int) =
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).ifHandled(context)

    /**
     * Copies the picture at uri into a new photo file and gives its path, or null when it cannot
     * be read.
     */
    fun saveImage(context: Context, uri: Uri): String? = copy(context, uri, ExternalStorageHelper.createPhotoPath(context))

    /**
     * The file path behind uri: the path of a file uri, the media store's path, or else a copy in
     * the cache.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return copy(context, uri, File(context.cacheDir, uri.lastPathSegment ?: "${System.currentTimeMillis()}"))
    }

    private fun copy(context: Context, uri: Uri, file: File): String? = try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
            file.absolutePath
        }
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}
