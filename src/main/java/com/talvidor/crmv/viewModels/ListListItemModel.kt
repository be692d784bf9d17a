/*
 * Turns one record into up to five display strings for a list row. One constructor takes the
 * module's list fields and formats the record's value for each of the first five through
 * getFieldValue. The other builds a notification row from subject, content, read state, creation
 * date and audit state. Missing fields or values yield empty strings, and the source record is
 * kept in data.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toString
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LanguagesHelper

import java.text.DecimalFormat

import org.json.JSONObject

class ListListItemModel {
    var isCheck: Boolean = false
    var isSelected: Boolean = false

    val moduleId: String
    val firstVal: String
    val secondVal: String
    val thirdVal: String
    val fourthVal: String
    val fifthVal: String
    var isLogoHidden: Boolean = false
    var isShowContent: Boolean = false
    var rowColor: Int = 0
    var imageUrl: String = ""

    constructor(moduleId: String, fieldList: List<JSONObject>, recordData: JSONObject) {
        this.moduleId = moduleId

        this.data = recordData

        // Fields beyond the fifth are ignored, and fewer fields leave the remaining values empty.
        this.firstVal = if (fieldList.isNotEmpty()) getFieldValue(fieldList[0], recordData) else ""
        this.secondVal = if (fieldList.size >= 2) getFieldValue(fieldList[1], recordData) else ""
        this.thirdVal = if (fieldList.size >= 3) getFieldValue(fieldList[2], recordData) else ""
        this.fourthVal = if (fieldList.size >= 4) getFieldValue(fieldList[3], recordData) else ""
        this.fifthVal = if (fieldList.size >= 5) getFieldValue(fieldList[4], recordData) else ""
    }

    val data: JSONObject

    constructor(recordData: JSONObject, isNotify: Boolean) {
        this.moduleId = "notify"

        this.data = recordData

        // Falls back to the module name when the notification has no subject.
        this.firstVal = recordData.parseString("subject").let { if (it.isEmpty()) recordData.parseString("module.moduleName") else it }
        this.secondVal = recordData.parseString("content")
        this.isRead = recordData.parseBoolean("isRead")

        this.thirdVal = if (isRead) {
            LanguagesHelper.uiListRead
        } else {
            LanguagesHelper.uiListUnread
        }

        val date = recordData.parseString("dateCreated").toDateOfServiceFormat()
        this.fourthVal = date?.toStringOfDefaultPattern() ?: ""

        // Only notifications of the my_task_wf module show an audited or not-audited label; other
        // notifications leave it empty.
        this.fifthVal = if ("my_task_wf" ==  recordData.parseString("module.moduleId")) {
            if (recordData.parseBoolean("state")) {
                LanguagesHelper.uiListAudited
            } else LanguagesHelper.uiListNotAudited
        } else ""

    }

    /**
     * Runs the raw value through masking, then shielding, then type-specific formatting chosen by
     * xtype, in that order. An empty field name or an empty value returns "" at once.
     */
    private fun getFieldValue(field: JSONObject, recordData: JSONObject): String {
        val fieldName = field.parseString("name")
        val xtype: String = field.parseString("xtype").lowercase()
        val dateFormat = field.parseString("dateFormat")
        if (fieldName.isEmpty()) {
            return ""
        }
        var sourceStr = recordData.parseString(fieldName)
        if (sourceStr.isEmpty()) {
            return ""
        }
        // A masked value is replaced by its maskValue when one can be parsed; otherwise the raw
        // string stays.
        if (sourceStr.startsWith("maskField_")) {
            val maskField = FieldHelper.parseMaskField(sourceStr)
            val maskText = maskField?.parseString("maskValue")
            maskText?.let { sourceStr = it }
        }

        if (field.parseBoolean("isFillShield")) {
            // Replace every character of the value with an asterisk
            val shieldSource = sourceStr
            sourceStr = ""
            for (i in shieldSource.indices) {
                sourceStr += "*"
            }
        } else if (field.parseBoolean("isShield")) {
            sourceStr = FieldHelper.getShieldText(sourceStr)
        }

        when (xtype) {
            "multiselectfield" -> {
                return FieldHelper.getItemOfText(field, sourceStr)
            }

            "selectfield" -> {
                val isCacheClient = field.parseBoolean("isCacheClient")
                val isExpressCompany = field.parseBoolean("isExpressCompany")

                if (isCacheClient) {
                    val cacheDataDictId = field.parseString("dataDictId")
                    val cacheDataDict = CacheDataDictHelper.getCacheDataDict(cacheDataDictId)
                    // Without a cached dictionary the cell is blank rather than showing the raw
                    // option value.
                    return if (cacheDataDict != null) {
                        FieldHelper.getOptionOfText(cacheDataDict.optionList, sourceStr)
                    } else ""
                } else if (isExpressCompany) {
                    val optionList = CacheDataDictHelper.getExpressCompanyOptions()
                    return FieldHelper.getOptionOfText(optionList, sourceStr)
                } else {
                    return FieldHelper.getOptionOfText(field, sourceStr)
                }
            }
            "numberfield" -> {
                sourceStr = sourceStr.toDoubleOrNull()?.let {

                    val isMoney = field.parseBoolean("isMoney")
                    // Here dateFormat serves as a DecimalFormat pattern: "0,000.00" formats 12.5
                    // as "0,012.50", and the loop strips leading zeros and commas to give "12.50".
                    if (dateFormat.isEmpty().not()) {
                        var v = DecimalFormat(dateFormat).format(it)
                        while (v.startsWith("0") || v.startsWith(",")) if (v.startsWith("0")) v = v.removePrefix("0") else v = v.removePrefix(",")
                        v
                    } else if (isMoney) {
                        // Formats 1234.5 as "1,234.50". An amount below one loses its leading
                        // zero, so 0.5 gives ".50".
                        DecimalFormat(",###.00").format(it)
                    } else {
                        val scale = field.parseInt("scale")
                        // A scale of 2 builds "#.00", so 3.14159 becomes "3.14". A scale of zero
                        // or less leaves the raw string.
                        if (scale > 0) {
                            var decimalFormattingStr = "#."
                            for (i in 1..scale) {
                                decimalFormattingStr += "0"
                            }
                            DecimalFormat(decimalFormattingStr).format(it)
                        } else sourceStr
                    }
                } ?: sourceStr
            }
            "timefield" -> {
                // An unparseable date yields an empty string, not the raw value.
                val format = if (dateFormat.isEmpty()) "yyyy-MM-dd" else FieldHelper.getLocalDateFormat(dateFormat)
                val date = sourceStr.toDateOfServiceFormat()
                sourceStr = date?.toString(format) ?: ""
            }

            "togglefield" -> {
                // Reads the boolean straight from the record, so the masking and shielding above
                // have no effect on toggles.
                sourceStr = if (recordData.parseBoolean(fieldName)) {
                    LanguagesHelper.otherTrue
                } else {
                    LanguagesHelper.otherFalse
                }
            }
            else -> {
            }
        }

        return sourceStr
    }

    /**
     * Its initializer runs before either constructor body, so notification rows take the record's
     * read flag while field-list rows stay true.
     */
    var isRead: Boolean = true

}
