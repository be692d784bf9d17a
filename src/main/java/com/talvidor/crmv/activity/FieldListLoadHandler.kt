/*
 * Once module metadata is available, this loads records and adds two grid fields to the activity's
 * form: the records as fetched, and the same records after applying the change set in json. Before
 * the post, the module view's default sort field and direction are written into the shared
 * parameter map. On success, the changes are applied in order. Rows whose id is in deletes are
 * removed, rows from adds are appended with dotted keys nested, and rows matching an entry in
 * updates get that entry merged in. The activity's field list is then replaced and the list
 * redrawn. On failure only the wait dialog is closed.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseOptAny
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * json holds the deletes, adds and updates arrays; parameter is changed in place by invoke, so the
 * sort keys stay on the caller's map.
 */
class FieldListLoadHandler(private val activity: AuditTaskActivity, private val listViewId: String,
                           private val parameter: MutableMap<String, Any?>, private val moduleId: String,
                           private val waitDialog: WaitDialog, private val title: String,
                           private val moduleIdForField: String, private val json: JSONObject) : (ModuleModel?) -> Unit  {
    override fun invoke(module: ModuleModel?) {
        val defSortField = module?.getViewModel(listViewId)?.defSortField
        val defSortDir = module?.getViewModel(listViewId)?.defSortDir
        // Each key is only set when non-empty, so a null module or view leaves any existing sort
        // or dir in parameter as it was.
        if(!defSortField.isNullOrEmpty())parameter.put("sort", defSortField!!)
        if(!defSortDir.isNullOrEmpty())parameter.put("dir", defSortDir!!)
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getRecordUrl(moduleId), parameter){ isSuccess, responseJson ->
            waitDialog.dismiss()
            if (isSuccess) {
                val oldData = responseJson.parseJSONArray("data")
                val oldSchemaJsonStr = "{\"label\":\"变更前$title\",\"name\":\"detail\",\"xtype\":\"grid\",\"moduleId\":\"$moduleIdForField\",\"viewId\":\"$listViewId\"}"
                val oldModelView = FormFieldViewModel(FieldModel(oldSchemaJsonStr.toJSONObject()), true, activity.fieldList.size)
                oldModelView.setFieldValue(oldData)
                val fieldViews = mutableListOf<FormFieldViewModel>()
                fieldViews.addAll(activity.fieldList)
                fieldViews.add(oldModelView)
                val newSchemaJsonStr = "{\"label\":\"变更后$title\",\"name\":\"detail\",\"xtype\":\"grid\",\"moduleId\":\"$moduleIdForField\",\"viewId\":\"$listViewId\"}"
                val newField = FieldModel(newSchemaJsonStr.toJSONObject())
                // Filtering and appending change only this list, so the before grid still shows
                // every fetched row.
                var tmpOldData = oldData.toJSONList().toMutableList()

                // Drop the rows whose id is listed as deleted
                val deletes = json.parseJSONArray("deletes").toStringList()
                if(deletes.size>0){
                    // Each deleted id filters the whole list again, so ids 3 and 7 against five
                    // rows leave three rows if both match; an unmatched id changes nothing.
                    deletes.forEach { id ->
                        tmpOldData = tmpOldData.filter { it.parseString("id") != id }.toMutableList()
                    }
                }
                val adds = json.parseJSONArray("adds").toJSONList()
                if(adds.size>0){
                    adds.forEach { obj ->
                        val rJsonObject = JSONObject()
                        obj.keys().forEach {
                            // Keys like "a.b" are nested as field "b" of a sub-object "a"
                            if(it.contains(".")){
                                // Only the first two dot-separated parts are used, so "a.b.c" is
                                // stored under a with key b.
                                val key = it.split(".")[0]
                                val skey = it.split(".")[1]
                                var sJsObj = rJsonObject.parseOptAny(key)?:JSONObject()
                                if(sJsObj is JSONObject){
                                    sJsObj.put(skey, obj.get(it))
                                }else{
                                    // A plain value already under the key is wrapped as its id, so
                                    // "a":5 followed by "a.name":"x" gives
                                    // {"a":{"id":5,"name":"x"}}.
                                    sJsObj = JSONObject(mapOf("id" to sJsObj)).put(skey, obj.get(it))
                                }
                                rJsonObject.put(key, sJsObj)
                            }else{
                                val keyArr = mutableListOf<String>()
                                rJsonObject.keys().forEach {
                                    keyArr.add(it)
                                }
                                // If dotted keys already built a sub-object for this key, the
                                // plain value becomes its id, so the reverse key order gives the
                                // same nested result as above.
                                if(keyArr.contains(it)) {
                                    rJsonObject.getJSONObject(it).put("id", obj.get(it))
                                }else{
                                    rJsonObject.put(it, obj.get(it))
                                }
                            }
                        }
                        // Added rows go after the surviving fetched rows, so they appear last in
                        // the after grid.
                        tmpOldData.add(rJsonObject)
                    }
                }

                val updates = json.parseJSONArray("updates").toJSONList()
                val newData = mutableListOf<JSONObject>()
                if(updates.size>0){
                    tmpOldData.forEach {
                        val obj = JSONObject()
                        obj.addAll(it)
                        val id = it.parseString("id")
                        // Only the first update with a matching id is merged, after the row's own
                        // fields; rows without a match keep their fetched fields.
                        for (update in updates) {
                            if(update.parseString("id")==id) {
                                obj.addAll(update)
                                break
                            }
                        }
                        newData.add(obj)
                    }
                }else{
                    // With no updates, each row is still rebuilt as a fresh object, the same way
                    // as in the merge branch.
                    tmpOldData.forEach {
                        val obj = JSONObject()
                        obj.addAll(it)
                        newData.add(obj)
                    }
                }
                val newModelView = FormFieldViewModel(newField, true, activity.fieldList.size)
                newModelView.setFieldValue(newData.toJSONArray())

                fieldViews.add(newModelView)
                // The new list is the previous fields followed by the before grid, then the after
                // grid.
                activity.fieldList = fieldViews.toList()
                activity.refreshListView()
            }
        }
    }
}
