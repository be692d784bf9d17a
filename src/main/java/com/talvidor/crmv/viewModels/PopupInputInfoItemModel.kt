/*
 * Models one input item of a popup form. It has a title, a name and a type, a text value, and a
 * list of file JSON objects with derived display paths. A file's path comes from "localPath", or
 * from UrlHelper.getFileAddress applied to "name" when localPath is empty. A non-empty "orgName"
 * is stored in fileNameDic under that path. setFileArray rebuilds the lists from a new array, and
 * setFile adds to the current ones.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject

class PopupInputInfoItemModel {

    // 字段标题
    val title: String

    // 字段名
    val name: String

    /**
     * Built from title on each access, so it follows the title it was constructed with.
     */
    val placeholder: String
        get() = LanguagesHelper.uiOutworkerClockInPleaseEnter(title)

    // 字段类型
    val type: Int

    var valueText: String = ""

    // 文件参数
    var valueJSONArray: MutableList<JSONObject> = mutableListOf()
        get() = field
        private set

    var filePathArray: MutableList<String> = mutableListOf()
        get() = field
        private set

    var fileNameDic: MutableMap<String, String> = mutableMapOf()
        get() = field
        private set

    constructor(title: String, name: String, type: Int) {
        this.title = title
        this.name = name
        this.type = type
    }

    /**
     * Entries whose path resolves empty stay in valueJSONArray but are filtered out of
     * filePathArray. For example, three files, one with neither localPath nor name, give three
     * JSON entries and two paths.
     */
    fun setFileArray(fileArray: List<JSONObject>) {
        valueJSONArray = fileArray.toMutableList()
        filePathArray = valueJSONArray.map { file ->
            var filePath = file.parseString("localPath")
            if (filePath.isEmpty()) {
                val fileName = file.parseString("name")
                if (fileName.isNotEmpty()) {
                    filePath = UrlHelper.getFileAddress(fileName)
                }
            }
            // orgName is recorded even when the resolved path is empty, in which case the key is
            // the empty string.
            if (file.parseString("orgName").isNotEmpty()) {
                fileNameDic[filePath] = file.parseString("orgName")
            }

            return@map filePath
        }.filter { it.isNotEmpty() }.toMutableList()
    }

    /**
     * Uses the same path resolution as setFileArray, but for one file added to the existing lists.
     */
    fun setFile(file: JSONObject) {
        valueJSONArray.add(file)
        var filePath = file.parseString("localPath")
        if (filePath.isEmpty()) {
            val fileName = file.parseString("name")
            if (fileName.isNotEmpty()) {
                filePath = UrlHelper.getFileAddress(fileName)
            }
        }
        if (file.parseString("orgName").isNotEmpty()) {
            fileNameDic[filePath] = file.parseString("orgName")
        }

        // Only non-empty paths are appended, matching the filter in setFileArray.
        if (filePath.isNotEmpty()) {
            filePathArray.add(filePath)
        }
    }
}
