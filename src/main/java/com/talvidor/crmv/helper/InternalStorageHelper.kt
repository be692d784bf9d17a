/*
 * Stores app data as files in the app's private files directory. JSON objects keyed by module id
 * go in the moduleFile subdirectory, and JSON arrays under the fixed names work, support and
 * locusData go in the localFiles subdirectory. The save methods turn their data into bytes and
 * pass them to saveFile. The read methods get bytes from readFile and parse them, so a missing or
 * unreadable file becomes null or an empty list. Directories are created on first use, each save
 * replaces the whole file, and temporary images are written as JPEG to a tempFile folder in the
 * cache directory.
 */
package com.talvidor.crmv.helper

import android.content.Context
import android.graphics.Bitmap
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

object InternalStorageHelper {

    /**
     * Name of the subdirectory under filesDir that holds one file per module id; the save, read
     * and delete methods for modules, getModuleCacheSize and clearModuleCache all build their
     * paths from it.
     */
    private var moduleFile = "moduleFile"

    private var localFiles = "localFiles"

    /**
     * Only the localFiles directory is created here, not the file itself; for example, name
     * "a.jpg" gives filesDir/localFiles/a.jpg, which is the same folder that holds the work,
     * support and locusData files.
     */
    fun createFilePath(context: Context, name: String): File {
        val file = File(context.filesDir.path + "/$localFiles")
        if (!file.exists()) {
            file.mkdirs()
        }

        return File(file.absolutePath, name)
    }

    fun saveModuleFile(context: Context, moduleId: String, data: JSONObject) {

        val path = context.filesDir.path + "/$moduleFile"
        saveFile(path, moduleId, data.toString().toByteArray())
    }

    fun readModuleFile(context: Context, moduleId: String): JSONObject? {

        val path = context.filesDir.path + "/$moduleFile"
        // readFile returns null for a file that is absent or fails to read, so callers get null
        // instead of an exception.
        return readFile(path, moduleId)?.run { String(this).toJSONObject() }
    }

    fun deleteModuleFile(context: Context, moduleId: String) {
        val path = context.filesDir.path + "/$moduleFile"
        deleteFile(path, moduleId)
    }

    fun saveTempImage(context: Context, imageName: String, image: Bitmap): String? {
        val localPath = context.cacheDir.absolutePath + "/tempFile"
        val dir = File(localPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, imageName)
        try {
            val out = FileOutputStream(file)
            // Quality 100 is the top JPEG quality setting; on IOException the method returns null,
            // otherwise it returns the absolute path of the written file.
            image.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        return file.absolutePath
    }

    fun saveWorkDataFile(context: Context, dataList: List<JSONObject>) {
        val path = context.filesDir.path + "/$localFiles"
        // The whole list is written as one JSON array under the fixed name "work", replacing any
        // earlier contents; readWorkDataFile parses it back.
        saveFile(path, "work", dataList.toJSONArray().toString().toByteArray())
    }

    fun readWorkDataFile(context: Context): List<JSONObject> {
        val path = context.filesDir.path + "/$localFiles"
        // A file that is absent or fails to read gives an empty list rather than null.
        return readFile(path, "work")?.run { String(this).toJSONArray().toJSONList() } ?: emptyList()
    }

    fun saveSupportDataFile(context: Context, dataList: List<JSONObject>) {
        val path = context.filesDir.path + "/$localFiles"
        saveFile(path, "support", dataList.toJSONArray().toString().toByteArray())
    }

    fun readSupportDataFile(context: Context): List<JSONObject> {
        val path = context.filesDir.path + "/$localFiles"
        return readFile(path, "support")?.run { String(this).toJSONArray().toJSONList() } ?: emptyList()
    }

    fun saveLocusDataFile(context: Context, dataList: List<JSONObject>) {
        val path = context.filesDir.path + "/$localFiles"
        saveFile(path, "locusData", dataList.toJSONArray().toString().toByteArray())
    }

    fun readLocusDataFile(context: Context): List<JSONObject> {
        val path = context.filesDir.path + "/$localFiles"
        return readFile(path, "locusData")?.run { String(this).toJSONArray().toJSONList() } ?: emptyList()
    }

    /**
     * Adds up the byte length of each entry directly inside moduleFile without going into
     * subdirectories, and returns 0 when the directory does not exist.
     */
    fun getModuleCacheSize(context: Context): Long {
        var size: Long = 0
        val path = context.filesDir.path + "/$moduleFile"
        val file = File(path)
        if (file.exists() && file.isDirectory) {
            file.listFiles().forEach {
                size += it.length()
            }
        }
        return size
    }

    fun clearModuleCache(context: Context): Boolean {
        val path = context.filesDir.path + "/$moduleFile"
        // Deletes the whole moduleFile directory; false means either nothing was there or the
        // deletion did not finish.
        return deleteRecursively(path)
    }

    /**
     * Creates the directory chain if needed and then truncates and rewrites the file; an
     * IOException is only printed, so callers get no sign that the write failed.
     */
    private fun saveFile(fileDirStr: String, name: String, data: ByteArray) {
        val file = File(fileDirStr)

        if (!file.exists()) {
            file.mkdirs()
        }
        val out = File(fileDirStr, name)

        try {
            FileOutputStream(out).use { fs ->
                fs.write(data)

                fs.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private fun readFile(filePath: String, name: String): ByteArray? {
        val file = File(filePath, name)
        if (!file.exists()) {
            return null
        }
        try {
            FileInputStream(file).use { fin ->
                val baos = ByteArrayOutputStream()

                // The buffer is sized from available(), but never below DEFAULT_BUFFER_SIZE. The loop
                // keeps appending chunks until read returns -1, so the whole file is collected even if
                // that estimate is short.
                val buffer = ByteArray(maxOf(fin.available(), DEFAULT_BUFFER_SIZE))
                var len = fin.read(buffer)
                while (len != -1) {
                    baos.write(buffer, 0, len)
                    len = fin.read(buffer)
                }
                // Returning inside use still closes the stream before the bytes are handed back.
                return baos.toByteArray()
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Reached only after an IOException, so callers cannot tell a failed read from a missing
        // file.
        return null
    }

    /**
     * Returns false both when the file is absent and when delete fails; deleteModuleFile ignores
     * the result.
     */
    private fun deleteFile(filePath: String, name: String): Boolean {

        val file = File(filePath, name)
        return if (file.exists()) {
            file.delete()
        } else false

    }

    private fun deleteRecursively(path: String): Boolean {
        val file = File(path)
        return if (file.exists()) {
            file.deleteRecursively()
        } else false
    }
}
