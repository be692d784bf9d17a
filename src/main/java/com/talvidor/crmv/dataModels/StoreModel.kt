/*
 * Holds one paged list of JSON rows with its server total and summary rows, plus a separate list
 * of string maps. setStoreData or setStoreData1 replaces the page and total, while the add methods
 * append further pages and leave total unchanged.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import org.json.JSONObject

class StoreModel {

    var total = 0
        private set
    var dataList: MutableList<JSONObject> = mutableListOf()
        private set
    var summaryList: List<JSONObject> = listOf()
        private set
    var dicData: MutableList<Map<String, String>> = mutableListOf()
        private set

    fun setStoreData(data: JSONObject) {
        dataList = data.parseJSONArray("data").toJSONList().toMutableList()
        total = data.parseInt("total")
        summaryList = data.parseJSONArray("summary").toJSONList()
    }

    /**
     * Lowers total along with the list so the count follows deletions; an index outside dataList
     * throws before total changes.
     */
    fun deleteData(index:Int){
        dataList.removeAt(index)
        total--
    }

    fun setDicData(dicData: List<Map<String, String>>) {
        this.dicData = dicData.toMutableList()
    }

    fun addDicData(dicData: List<Map<String, String>>) {
        this.dicData.addAll(dicData)
    }

    fun addStoreData(data: JSONObject) {

        dataList.addAll(data.parseJSONArray("data").toJSONList())

    }

    fun setStoreData1(list: MutableList<JSONObject>, total_: String, summaryList_: List<JSONObject>) {

        // The caller's list is assigned as is, so later appends here also change it; total_ must
        // be an integer string or toInt throws.
        dataList = list
        total = total_.toInt()
        summaryList = summaryList_

    }

    fun addStoreData1(list: MutableList<JSONObject>) {
        dataList.addAll(list)
    }

    fun updateItemData(index:Int, data: JSONObject){
        dataList[index] = data
    }

}
