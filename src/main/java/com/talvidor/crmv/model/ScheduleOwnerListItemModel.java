/*
 * Wraps one JSON record as a list row. The constructor copies its "id", "name" and "dept.name"
 * values into id, title and subtitle, and keeps the original object, which getRecordData returns
 * for later use.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.helper.JSONHelper;

import org.json.JSONObject;

public class ScheduleOwnerListItemModel {
    JSONObject recordData;
    String id;
    String title;
    String subtitle;

    public ScheduleOwnerListItemModel(JSONObject jsonObj) {
        recordData = jsonObj;
        id = JSONHelper.INSTANCE.parseString(jsonObj, "id");
        title = JSONHelper.INSTANCE.parseString(jsonObj, "name");
        subtitle = JSONHelper.INSTANCE.parseString(jsonObj, "dept.name");
    }

    public JSONObject getRecordData() {
        return recordData;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

}
