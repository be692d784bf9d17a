package com.talvidor.crmv.helper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.viewModels.MyFileRecordModel
import java.util.Date

/**
 * The my_file table (files saved on the device: id, name, time) in the app's data.db, the same
 * database file SQLManger uses.
 */
object SQLiteHelper {
    private const val PAGE_SIZE = 30

    private fun <T> useDb(context: Context, block: (SQLiteDatabase) -> T): T =
            SQLiteDatabase.openOrCreateDatabase(InternalStorageHelper.createFilePath(context, "data.db"), null).use(block)

    fun initCreateTable(context: Context) {
        useDb(context) {
            it.execSQL("CREATE TABLE IF NOT EXISTS my_file (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, time TEXT)")
        }
    }

    /** Page 1 is the 30 newest records. */
    fun selectMyFileRecords(context: Context, page: Int): List<MyFileRecordModel> = useDb(context) { db ->
        db.rawQuery("SELECT id, name, time FROM my_file ORDER BY id DESC LIMIT ? OFFSET ?",
                arrayOf(PAGE_SIZE.toString(), ((page - 1) * PAGE_SIZE).toString())).use {
            val list = mutableListOf<MyFileRecordModel>()
            while (it.moveToNext()) list.add(MyFileRecordModel(it.getLong(0), it.getString(1) ?: "", it.getString(2) ?: ""))
            list
        }
    }

    /** Lists a file saved in the print-model folder among My files, stamped with the current time. */
    fun insertMyFileRecord(context: Context, name: String) {
        initCreateTable(context)
        useDb(context) { it.insert("my_file", null, ContentValues().apply { put("name", name); put("time", Date().toStringOfDefaultPattern()) }) }
    }

    fun deleteMyFileRecords(context: Context, models: List<MyFileRecordModel>) {
        useDb(context) { db -> models.forEach { db.delete("my_file", "id = ?", arrayOf(it.id.toString())) } }
    }
}
