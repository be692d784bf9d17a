package com.talvidor.crmv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The address search history, oldest first, kept in a small local database. */
public class RecordsDao {
    private final SQLiteOpenHelper helper;

    public RecordsDao(Context context) {
        helper = new SQLiteOpenHelper(context, "records.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table records(id integer primary key autoincrement, name varchar(200))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void addRecords(String record) {
        ContentValues values = new ContentValues();
        values.put("name", record);
        helper.getWritableDatabase().insert("records", null, values);
    }

    public boolean isHasRecord(String record) {
        try (Cursor cursor = helper.getReadableDatabase().query("records", null, "name = ?", new String[]{record}, null, null, null)) {
            return cursor.moveToNext();
        }
    }

    public List<String> getRecordsList() {
        return query(null, null);
    }

    /** Records containing record, oldest first. */
    public List<String> querySimlarRecord(String record) {
        return query("name like ?", new String[]{"%" + record + "%"});
    }

    public void delRecords(String record) {
        helper.getWritableDatabase().delete("records", "name = ?", new String[]{record});
    }

    public void deleteAllRecords() {
        helper.getWritableDatabase().delete("records", null, null);
    }

    private List<String> query(String selection, String[] args) {
        List<String> list = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query("records", new String[]{"name"}, selection, args, null, null, "id")) {
            while (cursor.moveToNext()) list.add(cursor.getString(0));
        }
        return list;
    }
}
