/*
 * Holds one clock-in form field: a fixed title, name, type and editable flag, a free text value,
 * and the files attached to the field. setFileArray replaces the whole file list, and setFile
 * appends one file. Each resolves a display path per file, preferring "localPath" and otherwise
 * building an address from "name" with UrlHelper.getFileAddress. Each also records the file's
 * "orgName" in fileNameDic under that path. filePathArray keeps only non-empty paths, so it can be
 * shorter than valueJSONArray, and their indexes need not line up.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject

class OutworkerClockInFieldModel {
    // 字段标题
    val title: String

    // 字段名
    val name: String

    // 字段类型
    val type: Int

    // 是否可编辑
    val isEditable: Boolean

    /**
     * Recomputed from the current title on every read, so it needs no storage.
     */
    val placeholder: String
        get() = LanguagesHelper.uiOutworkerClockInPleaseEnter(title)

    var valueText: String = ""

    // 文件参数
    var valueJSONArray: MutableList<JSONObject> = mutableListOf()
        get() = field
        /**
         * Callers can still mutate the list contents, but only setFileArray can swap in a new
         * list.
         */
        private set

    var filePathArray: MutableList<String> = mutableListOf()
        get() = field
        private set

    var fileNameDic: MutableMap<String, String> = mutableMapOf()
        get() = field
        private set

    constructor(title: String, name: String, type: Int, isEditable: Boolean) {
        this.title = title
        this.name = name
        this.type = type
        this.isEditable = isEditable
    }

    /**
     * Copies fileArray and rebuilds filePathArray from it. For example, [{localPath:"/a.jpg"},
     * {name:"x.png"}, {}] yields ["/a.jpg", address of x.png], and the third entry is dropped
     * because its path is empty.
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
            // Keyed by the resolved path so a shown path can be mapped back to the file's
            // "orgName".
            if (file.parseString("orgName").isNotEmpty()) {
                fileNameDic[filePath] = file.parseString("orgName")
            }

            return@map filePath
        }.filter { it.isNotEmpty() }.toMutableList()
    }

    /**
     * valueJSONArray grows on every call, while filePathArray grows only when a path was resolved.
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

        if (filePath.isNotEmpty()) {
            filePathArray.add(filePath)
        }
    }
}
