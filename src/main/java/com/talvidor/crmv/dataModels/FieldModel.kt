package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.JSONHelper.parseBoolean
import com.talvidor.crmv.helper.JSONHelper.parseInt
import com.talvidor.crmv.helper.JSONHelper.parseJSONArray
import com.talvidor.crmv.helper.JSONHelper.parseJSONObject
import com.talvidor.crmv.helper.JSONHelper.parseOptAny
import com.talvidor.crmv.helper.JSONHelper.parseOptBoolean
import com.talvidor.crmv.helper.JSONHelper.parseOptDouble
import com.talvidor.crmv.helper.JSONHelper.parseString
import com.talvidor.crmv.helper.JSONHelper.toJSONList
import com.talvidor.crmv.helper.JSONHelper.toStringList
import org.json.JSONObject
import java.util.Locale

/**
 * Holds one field definition from JSON. Every property is read once, here in the constructor, so
 * later edits to the JSON do not change them.
 */
class FieldModel(field: JSONObject) {
    /**
     * Keeps the same JSONObject that was passed in, so code reading fieldJson sees any later
     * changes to it, while the parsed properties below do not.
     */
    val fieldJson: JSONObject = field
    var noSpace: Boolean = parseBoolean(field, "noSpace")
    val copyTo: String = parseString(field, "copyTo")
    val label: String = parseString(field, "label")
    val initParams: String = parseString(field, "initParams")
    val name: String = parseString(field, "name")
    val store: String = parseString(field, "pcStore")
    val pcViewId: String = parseString(field, "pcViewId")
    /**
     * Parsed in the constructor, so a definition with no "xtype" makes construction itself fail.
     */
    val xtype: FieldType = parseFieldType(field)
    var isScan: Boolean = parseBoolean(field, "isScan")
    var readOnly: Boolean = parseBoolean(field, "readOnly")
    var required = parseBoolean(field, "required")
    /**
     * Defaults to true when parseOptBoolean gives null, so a field is submitted unless the JSON
     * turns this off.
     */
    val submitValue: Boolean = parseOptBoolean(field, "submitValue") ?: true
    /**
     * Defaults to false when parseOptBoolean gives null, the opposite default from submitValue.
     */
    val noSubmit: Boolean = parseOptBoolean(field, "noSubmit") ?: false
    val maxLength: Int = parseInt(field, "maxLength")
    val minLength: Int = parseInt(field, "minLength")
    val unique: Boolean = parseBoolean(field, "unique")
    val defValue: Any? = parseOptAny(field, "defValue")
    val regexType: Int = parseInt(field, "regexType")
    val isFillShield = parseBoolean(field, "isFillShield")
    val isShield = parseBoolean(field, "isShield")
    /**
     * Either key being true hides the field at start.
     */
    var initHidden = parseBoolean(field, "initHidden") || parseBoolean(field, "hidden")
    val initName: String = parseString(field, "initName")
    val isCoverRecordVal = parseBoolean(field, "isCoverRecordVal")
    val isAddDataModify = parseBoolean(field, "isAddDataModify")
    val fromInstorage = parseBoolean(field, "fromInstorage")
    val repeatUpdate = parseBoolean(field, "repeatUpdate")
    val updateUrl: String = parseString(field, "updateUrl")
    val bitianCondition: String = parseString(field, "bitianCondition")
    val regex: String = parseString(field, "regex")
    val regexText: String = parseString(field, "regexText")
    val weiyiVerifyDomainClass: String = parseString(field, "weiyiVerifyDomainClass")
    val weiyiVerifyField: String = parseString(field, "weiyiVerifyField")
    val weiyiConditionField: String = parseString(field, "weiyiConditionField")
    val weiyiCondition: String = parseString(field, "weiyiCondition")
    val isExternalLinks = parseBoolean(field, "isExternalLinks")
    val externalLinkCfg: String = parseString(field, "externalLinkCfg")
    val isFull = parseBoolean(field, "isFull")
    val defExpanded = parseBoolean(field, "defExpanded")
    val placeholder: String = parseString(field, "placeholder")

    val isPhone = parseBoolean(field, "isPhone")
    val isFixedPhone = parseBoolean(field, "isFixedPhone")
    val isBarcode = parseBoolean(field, "isBarcode")
    val inputFormat: String = parseString(field, "inputFormat")
    val isManualCode = parseBoolean(field, "isManualCode")
    val isManualPrefixCode = parseBoolean(field, "isManualPrefixCode")
    val rule: List<JSONObject> = toJSONList(parseJSONArray(field, "rule"))
    val isCourierNumber = parseBoolean(field, "isCourierNumber")
    val expressCompanyField: String = parseString(field, "expressCompanyField")
    val enableVirtualNumber = parseBoolean(field, "enableVirtualNumber")
    val isSpeechInput = parseBoolean(field, "isSpeechInput")
    val orConditions: String = parseString(field, "orConditions")
    val queryListUrl: String = parseString(field, "queryListUrl")
    val queryInfoUrl: String = parseString(field, "queryInfoUrl")
    val ver: String = parseString(field, "ver")
    val fillCfg: String = parseString(field, "fillCfg")
    val emptyText: String = parseString(field, "emptyText")

    val scale: Int = parseInt(field, "scale")
    val isMoney: Boolean = parseBoolean(field, "isMoney")
    val dateFormat: String = parseString(field, "dateFormat")
    val maxValue: Double? = parseOptDouble(field, "maxValue")
    val minValue: Double? = parseOptDouble(field, "minValue")

    val formula = toJSONList(parseJSONArray(field, "formula"))
    val options: List<JSONObject> = toJSONList(parseJSONArray(field, "options"))
    val linkage = parseBoolean(field, "linkage")
    val fieldFilters: List<JSONObject> = toJSONList(parseJSONArray(field, "fieldFilters"))
    val dictLinkageRange: String = parseString(field, "dictLinkageRange")
    /**
     * Read from the JSON key "index", not "indexDecode".
     */
    val indexDecode: Int = parseInt(field, "index")
    val multistageLength: Int = parseInt(field, "multistageLength")
    val encodes: JSONObject = parseJSONObject(field, "encodes")
    val isCacheClient = parseBoolean(field, "isCacheClient")

    val notFirstLoad = parseBoolean(field, "notFirstLoad")
    var isNotZero = parseBoolean(field, "isNotZero")

    // group ----------
    val dataDictId: String = parseString(field, "dataDictId")
    val parentName: String = parseString(field, "parentName")
    val childFieldNames: List<String> = toStringList(parseJSONArray(field, "childFieldNames"))
    // group ----------

    //lookup ----------
    val isExpressCompany = parseBoolean(field, "isExpressCompany")
    val isRealTimeLoad = parseBoolean(field, "isRealTimeLoad")
    val loadUrl: String = parseString(field, "loadUrl")
    val loadParam: String = parseString(field, "loadParam")
    val valueParam: String = parseString(field, "valueParam")
    val docBelong: String = parseString(field, "docBelong")

    val items: List<JSONObject> = toJSONList(parseJSONArray(field, "items"))
    val isSubmitItemArray = parseBoolean(field, "isSubmitItemArray")
    //lookup ----------

    // grid ----------
    val moduleId: String = parseString(field, "moduleId")
    val viewId: String = parseString(field, "viewId")
    val paramName: String = parseString(field, "paramName")
    val parentFormParams: String = parseString(field, "parentFormParams")
    val preFields: String = parseString(field, "preFields")
    val isExcludeEmp = parseBoolean(field, "isExcludeEmp")
    val isViewAllDeptData = parseBoolean(field, "isViewAllDeptData")
    val onlySearchOwner = parseBoolean(field, "onlySearchOwner")
    val empUpperAndLowerFields: String = parseString(field, "empUpperAndLowerFields")
    val fixedParams: String = parseString(field, "fixedParams")
    val relEmpRangeSearchFieldName: String = parseString(field, "relEmpRangeSearchFieldName")
    val empRangeFieldName: String = parseString(field, "empRangeFieldName")
    val extraCondition: String = parseString(field, "extraCondition")
    val linkageCondition = toJSONList(parseJSONArray(field, "linkageCondition"))
    /**
     * Defaults to true when parseOptBoolean gives null.
     */
    val defaultFillVal = parseOptBoolean(field, "defaultFillVal") ?: true
    val pullDetail: String = parseString(field, "pullDetail")
    // grid ----------

    val isCrossModule = parseBoolean(field, "isCrossModule")
    val displayName: String = parseString(field, "displayName")
    val extraUserMenuIds: String = parseString(field, "extraUserMenuIds")
    val groupIndex: String = parseString(field, "groupIndex")

    // position ----------
    val storeKind: String = parseString(field, "storeKind")
    val location = parseBoolean(field, "location")
    /**
     * Read as a string and then converted, so it is null when the key is missing or the text is
     * not a valid float.
     */
    val zoomLevel: Float? = if (field.has("zoomLevel")) parseString(field, "zoomLevel")?.toFloatOrNull() else null
    // position ----------

    // photo ---------
    // 0 means unset; default to 9
    val maxNum: Int = parseInt(field, "maxNum").let { if (it == 0) 9 else it }
    val byCamera = parseBoolean(field, "byCamera")
    // photo ----------

    // htmleditor ----------
    val isEditor = parseBoolean(field, "isEditor")
    // htmleditor ----------

    // card ----------
    val formulaList = toJSONList(parseJSONArray(field, "formulaList"))
    val addViewId: String = parseString(field, "addViewId")
    /**
     * Read from the key "nodClear"; the property name and the JSON key differ, so renaming either
     * one does not change the other.
     */
    var notClear: Boolean = parseBoolean(field, "nodClear")
    /**
     * Read from the key "JumpEditviw". JSON keys are case-sensitive, so the capital J must match.
     */
    var jumpEditView: Boolean = parseBoolean(field, "JumpEditviw")
    val viewViewId: String = parseString(field, "viewViewId")
    val editViewId: String = parseString(field, "editViewId")
    // card ----------

    val detailPopCondition: JSONObject = parseJSONObject(field, "detailPopCondition")
    val relatedFieldName: String = parseString(field, "relatedFieldName")
    /**
     * These keys are checked with has() first, so a missing key gives null without calling
     * parseString.
     */
    val customPrice: String? = if (field.has("customPrice")) parseString(field, "customPrice") else null
    val salesOrgPrice: String? = if (field.has("salesOrgPrice")) parseString(field, "salesOrgPrice") else null
    val btnCondition: String? = if (field.has("btnCondition")) parseString(field, "btnCondition") else null
    val localSortSet: String? = if (field.has("localSortSet")) parseString(field, "localSortSet") else null
    val detailPullCondition: String? = if (field.has("detailPullCondition")) parseString(field, "detailPullCondition") else null
    val uniqueField: String? = if (field.has("uniqueField")) parseString(field, "uniqueField") else null
    val checkUniqueMes: String? = if (field.has("checkUniqueMes")) parseString(field, "checkUniqueMes") else null

    // 层级地址 ----------
    val isHideCF: Boolean? = parseBoolean(field, "isHideCF")
    var isCustomerAddress = parseBoolean(field, "isCustomerAddress")
    // 层级地址 ----------
    val transformTimeStamp: Boolean = parseBoolean(field, "transformTimeStamp")
    val pageType: String = parseString(field, "pageType")
    val isCurrentDate = parseBoolean(field, "isCurrentDate")
    val range: List<JSONObject> = toJSONList(parseJSONArray(field, "range"))
    val initTime: Int = parseInt(field, "initTime")
    val popupCfg: String = parseString(field, "popupCfg")
    val showTable = parseBoolean(field, "showTable")
    val isLink = parseBoolean(field, "isLink")
    val hiddenName: String = parseString(field, "hiddenName")
    val preservebField: String = parseString(field, "preservebField")
    val ocrType: Int = parseInt(field, "ocrType")
    /**
     * Not read from the JSON; it always starts as false.
     */
    var isPushVc: Boolean = false


    /**
     * Maps the "xtype" text to a FieldType. Several xtypes share one type: "textfield",
     * "textareafield" and "textbigareafield" all map to TEXT_FIELD, "gridfield" and "grid" map to
     * DETAIL_FIELD, and "timefield" maps to DATE_FIELD.
     */
    private fun parseFieldType(field: JSONObject): FieldType {
        // The !! throws when "xtype" parses to null. The text is lowercased with the default
        // locale, so "SelectField" matches "selectfield". Any value not listed falls back to
        // TEXT_FIELD.
        return when (parseString(field, "xtype")!!.lowercase(Locale.getDefault())) {
            "selectfield" -> FieldType.SELECT_FIELD           // 单选
            "textbigareafield",
            "textfield" -> FieldType.TEXT_FIELD                       // 文本
            "textareafield" -> FieldType.TEXT_FIELD                  // 多行文本
            "multiselectfield" -> FieldType.MULTI_SELECT_FIELD               // 多选
            "hiddenfield" -> FieldType.HIDDEN_FIELD            // 隐藏字段
            "selectlisttextfield" -> FieldType.SELECT_LIST_TEXT_FIELD        // 可输入的下拉框
            "numberfield" -> FieldType.NUMBER_FIELD              // 数字
            "gridfield", "grid" -> FieldType.DETAIL_FIELD                   // 明细
            "locationfield" -> FieldType.LOCATION_FIELD            // 位置
            "cardfield" -> FieldType.CARD_FIELD
            "timefield" -> FieldType.DATE_FIELD                    // 日期
            "signfield" -> FieldType.SIGN_FIELD                    // 手写签名
            "provincecityfield" -> FieldType.PROVINCE_CITY_FIELD
            "yearmonthfield" -> FieldType.YEARMONTH
            "selectlistmultifield" -> FieldType.SELECT_LIST_MULTI_FIELD      // 多选下拉
            "photopanel" -> FieldType.PHOTO_FIELD                   // 图片
            "togglefield" -> FieldType.TOGGLE_FIELD                  //是否框
            "selectlistfield" -> FieldType.SELECT_LIST_FIELD           // 单选下拉
            "selectlistmultitextfield" -> FieldType.SELECT_LIST_MULTI_TEXT_FIELD // 文本多选下拉
            "selectlisttreefield" -> FieldType.SELECT_LIST_TREE_FIELD // 树形选择
            "splitter" -> FieldType.SPLITTER // 分割线
            "baseimagefield" -> FieldType.BASE_IMAGE_FIELD // 图片库
            "htmleditor" -> FieldType.HTML_EDITOR_FIELD          //富文本
            "ocrfield" -> FieldType.OCR_FIELD                      // ocr文本识别器
            "baseocrfield" -> FieldType.BASE_OCR_FIELD
            "baseuploadfield" -> FieldType.BASE_UPLOAD_FIELD              // 自由文件
            "baseurl" -> FieldType.BASE_URL               // url字段
            "yearfield" -> FieldType.YEAR                        // year 年
            else -> FieldType.TEXT_FIELD
        }
    }

    /**
     * Field kinds used by the form. There is no constant for unknown xtypes; parseFieldType treats
     * them as TEXT_FIELD.
     */
    enum class FieldType {
        // 年
        YEAR,
        // 年月
        YEARMONTH,
        // 分割线
        SPLITTER,
        // 隐藏字段
        HIDDEN_FIELD,

        // 文本
        TEXT_FIELD,

        // 数字
        NUMBER_FIELD,

        // 单选下拉
        SELECT_FIELD,

        // 多选下拉
        MULTI_SELECT_FIELD,

        // 单选下拉（boxListView）
        SELECT_LIST_FIELD,

        // 位置
        LOCATION_FIELD,

        // 图片
        PHOTO_FIELD,

        // 手写签名
        SIGN_FIELD,

        // 明细
        DETAIL_FIELD,

        // 省份城市
        PROVINCE_CITY_FIELD,

        // 日期
        DATE_FIELD,

        // 是否框
        TOGGLE_FIELD,

        // 下拉加文本
        SELECT_LIST_TEXT_FIELD,

        // 下拉多选框
        SELECT_LIST_MULTI_FIELD,

        // 树形选择
        SELECT_LIST_TREE_FIELD,

        // 下拉多选加文本
        SELECT_LIST_MULTI_TEXT_FIELD,

        // 富文本
        HTML_EDITOR_FIELD,

        // card
        CARD_FIELD,

        // ocr识别器
        OCR_FIELD,
        BASE_OCR_FIELD,

        // 自由文件
        BASE_UPLOAD_FIELD,

        // 图片分组
        BASE_IMAGE_FIELD,

        // Url
        BASE_URL
    }

}
