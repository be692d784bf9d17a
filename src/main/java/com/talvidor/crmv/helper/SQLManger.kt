/*
 * Keeps one shared SQLiteDatabase handle, opened by initCreateTable on a file named data.db, and
 * runs all table work for the app through it. The database methods depend on that handle, so
 * initCreateTable must run before them and closeDB ends their use. DDL and raw statements go
 * through goExecSQL, which turns an SQLException into false. Single inserts and updates build
 * ContentValues, and reads turn each cursor row into a map of strings for one of two fixed row
 * shapes. batchInsertListData writes many list rows inside one transaction using a compiled
 * statement.
 */
package com.talvidor.crmv.helper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.talvidor.crmv.extents.parseString

import android.database.SQLException
import java.util.Date
import java.util.Objects

import org.json.JSONObject

/**
 * Description: SQL管理器
 */
object SQLManger {
    /**
     * Null until initCreateTable opens it; the other methods reach it through safe calls, except
     * batchInsertListData, which asserts it is non-null.
     */
    var db: SQLiteDatabase? = null

    /**
     * 初始化创建数据库
     */
    fun initCreateTable(context: Context) {
        val outFile = InternalStorageHelper.createFilePath(context, "data.db")
        db = SQLiteDatabase.openOrCreateDatabase(outFile.absolutePath, null)
    }

    /**
     * 执行创建表SQL语句
     *
     * @param sql String
     * @return Boolean
     */
    fun creatTable(sql: String): Boolean {
        return goExecSQL(sql)
    }

    /**
     * 更新保存到表格中的记录
     *
     * @param tabName String
     * @param ids     Array<String>
     * @return Boolean
     */
    fun updateListRecord(tabName: String, ids: Array<String>, recordStr: String): Boolean {
        val values = ContentValues()
        values.put("data", recordStr)
        // The where clause has one placeholder, so ids[0] supplies the id; update returns how many
        // rows changed.
        val result =
            db?.update(tabName, values, "id = ?", ids).toString().toInt()
        // True only when at least one row matched, so an unknown id gives false.
        return if (result <= 0) {
            false
        } else {
            true
        }
    }

    fun updateUploadRecord(tabName: String, namesArr: Array<String>, value: String): Boolean {
        val values = ContentValues()
        values.put("parameter", value)
        // Only -1 counts as failure here, so an update that matches zero rows still returns true.
        return db?.update(tabName, values, "id = ?", namesArr).toString().toInt() != -1
    }

    /**
     * 插入一条记录
     *
     * @param tabName  String
     * @param namesArr Array<String>
     * @param values   Array<String>
     * @return Boolean
     */
    fun insertUploadRecord(
        tabName: String,
        namesArr: Array<String>,
        values: Array<String>
    ): Boolean {
        val value = ContentValues()

        // Names and values are paired by index, so values must be at least as long as namesArr;
        // for example, ["moduleId","url"] with ["7","/a"] gives moduleId=7 and url=/a.
        for (i in namesArr.indices) {
            value.put(namesArr[i], values[i])
        }


        // insert returns the new row id, or -1 when the insert fails.
        return db?.insert(tabName, null, value).toString().toInt() != -1
    }

    /**
     * Same body as insertUploadRecord, so both behave identically.
     */
    fun insertOneData(
        tabName: String,
        namesArr: Array<String>,
        values: Array<String>
    ): Boolean {
        val value = ContentValues()

        for (i in namesArr.indices) {
            value.put(namesArr[i], values[i])
        }


        return db?.insert(tabName, null, value).toString().toInt() != -1
    }

    fun goExecSQL(sql: String, arr: Array<Objects> = arrayOf()): Boolean {
        try {
            // Only SQLException is caught; it is printed and reported as false.
            db?.execSQL(sql, arr)
            return true
        } catch (ex: SQLException) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * 读取保存到表格中的方法
     *
     * @param sql String
     * @return List<Map<String, String>>
     */
    fun readRecords(context: Context, sql: String): List<Map<String, String>> {
        val retureList = mutableListOf<Map<String, String>>()
        val cur = db?.rawQuery(sql, null)
        // An empty result skips the loop, and the cursor starts before the first row, so
        // moveToNext visits every row.
        if (cur != null && cur.count > 0) {
            while (cur.moveToNext()) {
                val map = mutableMapOf<String, String>()
                // id is read as an int and turned into text, and NULL text columns become "", so
                // no map value is null.
                map["id"] = cur.getInt(cur.getColumnIndex("id")).toString()
                map["moduleId"] = cur.getString(cur.getColumnIndex("moduleId")) ?: ""
                map["viewId"] = cur.getString(cur.getColumnIndex("viewId")) ?: ""
                map["parameter"] = cur.getString(cur.getColumnIndex("parameter")) ?: ""
                map["code"] = cur.getString(cur.getColumnIndex("code")) ?: ""
                map["url"] = cur.getString(cur.getColumnIndex("url")) ?: ""
                map["title"] = cur.getString(cur.getColumnIndex("title")) ?: ""
                retureList.add(map)
            }
        }
        cur?.close()
        return retureList
    }

    fun readRecordsList(context: Context, sql: String): List<Map<String, String>> {
        val retureList = mutableListOf<Map<String, String>>()
        val cur = db?.rawQuery(sql, null)
        if (cur != null && cur.count > 0) {
            while (cur.moveToNext()) {
                val map = mutableMapOf<String, String>()
                map["id"] = cur.getInt(cur.getColumnIndex("id")).toString()
                // The string template turns a NULL key into the text "null" rather than "".
                map["key"] = "${cur.getString(cur.getColumnIndex("key"))}"
                map["data"] = cur.getString(cur.getColumnIndex("data")) ?: ""
                map["total"] = cur.getString(cur.getColumnIndex("total")) ?: ""
                map["summary"] = cur.getString(cur.getColumnIndex("summary")) ?: ""
                map["recordId"] = cur.getString(cur.getColumnIndex("recordId")) ?: ""
                retureList.add(map)
            }
        }
        cur?.close()
        return retureList
    }

    fun checkColumnExists(tableName: String, columnName: String): Boolean {
        try {
            db?.let {
                // Matches the sqlite_master row for the table whose stored CREATE text contains
                // columnName anywhere; for example, "url" also matches text that holds "urlType".
                val cursor = it.rawQuery(
                    "select * from sqlite_master where name = ? and sql like ?",
                    arrayOf(tableName, "%" + columnName + "%")
                )
                val exists = cursor != null && cursor.count > 0
                cursor?.close()
                return exists
            }
        } catch (e: Exception) {
            // Any exception gives false, and a null db falls through to the final false.
            return false
        }

        return false
    }

    /**
     * 批量插入列表数据到数据库中
     *
     * @param data List<JsonObject>
     */
    fun batchInsertListData(
        data: List<JSONObject>,
        total: String,
        summary: String,
        tabName: String,
        fieldSet: List<JSONObject>
    ): Long {
        val startTime = Date().time
        // All rows share one transaction: if an insert throws, setTransactionSuccessful is skipped
        // and endTransaction rolls everything back.
        db?.beginTransaction()
        try {
            val insertSql =
                "INSERT INTO $tabName (key,data,total,summary,recordId) VALUES (?,?,?,?,?)"
            val statement = db!!.compileStatement(insertSql)
            try {
                // Rows are inserted from the last list element to the first.
                for (item in data.reversed()) {
                    statement.bindString(
                        1,
                        item.parseString(fieldSet[0].parseString("name"))
                    )
                    statement.bindString(2, item.toString())
                    statement.bindString(3, total)
                    statement.bindString(4, summary)
                    statement.bindString(5, item.parseString("id"))
                    statement.executeInsert()
                }
            } finally {
                statement.close()
            }
            db?.setTransactionSuccessful()
        } finally {
            db?.endTransaction()
        }
        // The return value is the elapsed time in milliseconds.
        return Date().time - startTime
    }

    fun closeDB() {
        db?.close()
    }

    /**
     * Picks the typed put for each pair's runtime type; for example, cvOf("a" to 1, "b" to null)
     * stores an Int for a and SQL NULL for b, while any other type throws.
     */
    fun cvOf(vararg pairs: Pair<String, Any?>): ContentValues {
        val cv = ContentValues(pairs.size)
        for ((key, value) in pairs) {
            when (value) {
                is Int -> cv.put(key, value)
                is Long -> cv.put(key, value)
                is Float -> cv.put(key, value)
                is Double -> cv.put(key, value)
                is Boolean -> cv.put(key, value)
                is String -> cv.put(key, value)
                is Byte -> cv.put(key, value)
                is ByteArray -> cv.put(key, value)
                null -> cv.putNull(key)
                else -> throw IllegalArgumentException("Illegal value type ${value::class.java.canonicalName} for key \"$key\"")
            }
        }
        return cv
    }
}
