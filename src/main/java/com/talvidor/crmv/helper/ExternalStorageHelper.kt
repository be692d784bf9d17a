package com.talvidor.crmv.helper

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException

/**
 * Files the app keeps on external storage, in folders of the app's external files directory
 * (the shared external storage when no context is given): photo, video, crash, knowledge and
 * printModel.
 */
object ExternalStorageHelper {

    private fun dir(context: Context?, name: String) =
            File(context?.getExternalFilesDir(null) ?: Environment.getExternalStorageDirectory(), name).apply { mkdirs() }

    /** A new, not yet existing file for a camera picture. */
    fun createPhotoPath(context: Context?) = File(dir(context, "photo"), "IMG_${System.currentTimeMillis()}.jpg")

    fun createVoidePath(context: Context?) = File(dir(context, "video"), "VID_${System.currentTimeMillis()}.mp4")

    /** The folder crash and ANR reports are written to. */
    fun createCrashPath(context: Context?) = dir(context, "crash")

    fun createKnowledgeFilePath(context: Context?, name: String) = File(dir(context, "knowledge"), name)

    fun createPrintModelFilePath(context: Context?, name: String) = File(dir(context, "printModel"), name)

    fun deleteFile(file: File) = file.exists() && file.delete()

    /** null when the file is missing or cannot be read. */
    fun readFile(file: File): ByteArray? = try {
        if (file.exists()) file.readBytes() else null
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    fun saveFile(file: File, data: ByteArray) = try {
        file.parentFile?.mkdirs()
        file.writeBytes(data)
        true
    } catch (e: IOException) {
        e.printStackTrace()
        false
    }
}
