/*
 * Holds the state of one form field as shown on screen: its raw value, the text or file list it
 * displays, and flags that other form code sets for linkage, verification and pricing.
 * setFieldValue first runs a pre-set hook and unwraps masked values. It then dispatches on the
 * field's xtype to a per-type setter, which builds showString or showFileList and may fire
 * callbacks. Callbacks are installed beforehand through the bind methods, and every call uses a
 * null-safe invoke, so an unbound slot is simply skipped. After the per-type step, setFieldValue
 * fires the cross-field hooks, each gated by its own set or flag, and loadRecordValue fetches a
 * full record by id and feeds it back through setFieldValue.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.FieldModel.FieldType
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toDateOfYmdFormat
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toString
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.DateHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper

import java.text.DecimalFormat

import org.json.JSONArray
import org.json.JSONObject

/**
 * readOnly ends up true when either the constructor argument or fieldModel.readOnly is true; a
 * masked value later forces it true as well.
 */
class FormFieldViewModel(fieldModel: FieldModel, readOnly: Boolean, index: Int) {

    val title: String
    var fieldModel: FieldModel
    var readOnly: Boolean
    /**
     * Raw stored value, whose shape depends on xtype: a String, JSONObject, JSONArray, number,
     * Boolean or null. Some per-type setters rewrite it; the number setter, for example, replaces
     * it with its string form.
     */
    var value: Any?
    /** The callers' name for value: assigning it runs setFieldValue. */
    var fieldValue: Any?
        get() = value
        /**
         * The JvmName is required because the default JVM name of this setter would clash with the
         * setFieldValue(Any?) method declared below.
         */
        @JvmName("assignFieldValue") set(newValue) = setFieldValue(newValue)
    val index: Int
    /**
     * Starts as STRING. setFieldValue switches it to TABLE when fieldModel.showTable is set, and
     * file setters switch it to FILE; nothing here switches it back.
     */
    var showType: ShowType = ShowType.STRING
        private set
    /**
     * Display text built by the per-type setters; types with no setter branch keep whatever text
     * was there before.
     */
    var showString: String = ""
    var showFileList: List<String> = listOf()
        private set
    var cityList = listOf<String>()
    var isRequiredOfRequiredCondition = false
    /**
     * Reset to false whenever a detail field receives a value, so each new detail array must be
     * verified again.
     */
    var isPassDetailVerify = false
    /**
     * Reset to false on every setFieldValue call, whatever the field type.
     */
    var isPassUniqueVerify = false
    /**
     * Holds the value from before the latest setFieldValue call. Formula and owner-lookup steps
     * run only when it differs from the current value.
     */
    var oldValue: Any? = null
    var isReadOnlyOfLinkage = false
    var isUnqualified = false
    var isUniqueOfLinkage = false
    var isHiddenOfLinkage: Boolean = false
    /**
     * Collects ids of detail rows present in the previous array but absent from the new one.
     * Entries are only added here, so ids from several updates accumulate.
     */
    var deleteDetailSet = mutableSetOf<String>()
    /**
     * When non-empty, each select-field update invokes the range linkage handler.
     */
    val selectRangeLinkageList = mutableListOf<JSONObject>()
    /**
     * Option source used to find the display text of cache-dictionary and express-company select
     * fields, instead of the field's own JSON.
     */
    var selectCacheLinkageOptions = listOf<JSONObject>()
    var selectLinkageOptions: List<JSONObject>? = null
    // 转码映射
    var decodeMap = mapOf<String, String>()
    /**
     * When non-empty, each select-list update invokes the clear-linkage handler.
     */
    val linkageClearFields = mutableSetOf<String>()
    /**
     * When non-empty, every setFieldValue call ends by invoking the detail-formula handler.
     */
    var partakeDetailFormulaSet = mutableSetOf<String>()
    var linkageRegexList = mutableListOf<JSONObject>()
    /**
     * When non-empty, every setFieldValue call invokes the required-condition handler.
     */
    val requiredConditionLinkFieldList = mutableListOf<String>()

    /**
     * Parsed from a value or display string that starts with the maskField_ prefix: its
     * originalValue becomes the value and its maskValue becomes the shown text. Nothing here
     * clears it, so later text updates keep showing maskValue.
     */
    var maskFieldJSON: JSONObject? = null
        private set

    // 自定义价格
    var customPriceData: JSONObject? = null
    /**
     * While true, the custom price handler is skipped even when customPriceData is present.
     */
    var customPriceLock = false

    // 销售机构价格
    var salesOrgPriceData: JSONObject? = null
    var salesOrgPriceLock = false

    // 是否分割线打开
    var splitterIsOpen = false
    // 是否分割线能打开
    var splitterOpenEnable = false

    /**
     * 是否是客户地址（多地址）字段
     */
    var isCustomerAddress: Boolean = false

    /**
     * 是否需要批量更新
     */
    var isBatchUpdate = false

    /**
     * 是否批量设置为空
     */
    var isBatchEmpty = false

    /**
     * 是否关联条件统计取值
     */
    var isRelationStatisticsValueCond: Boolean = false
    /**
     * 分割线的隐藏
     */
    var isHiddenOfSplitter: Boolean = false

    /**
     * 分割线简洁视图是否隐藏
     */
    var hideSplitLine: Boolean = false
    //是否打印
    var isDayin = false
    // 是否编辑中
    var isEditing = false
    // 禁止明细中添加
    var disableDetailAdd = false
    // 联动拉取明细
    var linkagePullDetailSet = mutableSetOf<String>()
    /**
     * Written only by shouldSetCalculateResult; nothing in this class reads it.
     */
    var previousFieldOfFormula = ""

    //公式锁, 防止多次公式运算
    var formulaLock = false

    /**
     * While true, select-list updates skip the relevance and linkage-condition handlers;
     * copyToBlock and the pricing handlers still run.
     */
    var guanlianLock = false

    // 扩展字段值
    var extendValue: JSONObject? = null

    /** The field that takes the identifiers of this file field's uploaded files; none unless set. */
    var identifierField: FormFieldViewModel? = null

    /**
     * Public; loadRecordValue invokes it after a fetched record has been applied.
     */
    var refBlock: ((FormFieldViewModel) -> Unit)? = null
    private var findOwnerBlock: ((FormFieldViewModel) -> Unit)? = null
    var formulaCalculateHandle: ((FormFieldViewModel) -> Unit)? = null
    private var formulaCalculateOfUpdateDetailHandle: ((FormFieldViewModel) -> Unit)? = null
    private var selectLinkageHandle: ((FormFieldViewModel) -> Unit)? = null
    private var selectLinkageHandle1: ((FormFieldViewModel) -> Unit)? = null
    private var loadDecodeBlock: ((FormFieldViewModel, Any?) -> Unit)? = null
    private var selectRangeLinkageHandle: ((FormFieldViewModel) -> Unit)? = null
    private var selectCacheRangeLinkageHandle: ((FormFieldViewModel) -> Unit)? = null
    private var selectListSetValueToRelevanceHandle: ((FormFieldViewModel) -> Unit)? = null
    private var copyToBlock: ((FormFieldViewModel) -> Unit)? = null
    private var selectListSetValueToLinkageConditionHandle: ((FormFieldViewModel) -> Unit)? = null
    private var selectListPullDetailHandle: ((FormFieldViewModel) -> Unit)? = null
    private var clearLinkageClearFieldsHandle: ((FormFieldViewModel) -> Unit)? = null
    private var customPriceHandle: ((FormFieldViewModel) -> Unit)? = null
    private var salesOrgPriceHandler: ((FormFieldViewModel) -> Unit)? = null
    private var shouldSetFieldValueHandle: ((FormFieldViewModel) -> Unit)? = null
    /**
     * Only stored here; other code reads and calls it.
     */
    var isNeedQueryBusinessInfoHandler: ((FormFieldViewModel) -> Boolean)? = null
        private set
    private var requiredConditionValidateHandler: ((FormFieldViewModel) -> Unit)? = null
    private var statisticsValueCondHandler: ((FormFieldViewModel) -> Unit)? = null
    private var linkagePullDetailHandler: ((FormFieldViewModel) -> Unit)? = null

    enum class ShowType {
        STRING, FILE, TABLE
    }

    fun addSelectRangeLinkage(item: JSONObject) {
        selectRangeLinkageList.add(item)
    }

    /**
     * value is declared without an initializer, so init must assign every non-defaulted property
     * before the object is used.
     */
    init {
        this.fieldModel = fieldModel
        this.readOnly = readOnly || fieldModel.readOnly
        this.index = index
        // lable
        this.title = fieldModel.label
        // Starting with null means showString stays empty and no hooks fire until setFieldValue is
        // first called.
        value = null
    }

    fun shouldSetCalculateResult(previousField: String) {
        previousFieldOfFormula = previousField
    }

    /**
     * Writes value and text directly without going through setFieldValue, so no hooks fire and
     * oldValue is left unchanged.
     */
    fun setSeletFieldValueAndShowString(value: Any?, text: String)  {
        this.value = value
        showString = text
    }

    /**
     * Entry point for changing a field's value; the property setter of fieldValue also routes
     * here.
     */
    fun setFieldValue(value: Any?) {
        if (fieldModel.showTable) {
            showType = ShowType.TABLE
        }
        // Runs before this.value changes, so the detail diff and the pre-set hook both still see
        // the previous value.
        shouldSetFieldValue(value)
        // Captured before the new value is stored; later steps compare against it, for example
        // when a formula field goes from "1" to "2".
        oldValue = this.value

        // A masked input stores the parsed originalValue instead of the raw string, and the field
        // becomes read-only from then on.
        if (value != null && value.toString().startsWith("maskField_")) {
            maskFieldJSON = FieldHelper.parseMaskField(value.toString())
            this.value = maskFieldJSON?.parseString("originalValue")
            readOnly = true
        } else {
            this.value = value
        }

        // 唯一性校验
        this.isPassUniqueVerify = false

        // Any xtype without a branch here leaves showString and showType as they were.
        when (fieldModel.xtype) {
            FieldType.TEXT_FIELD -> {
                setTextFieldValue()
            }
            FieldType.BASE_URL -> setTextFieldValue()
            FieldType.NUMBER_FIELD -> setNumberFieldValue()
            FieldType.SELECT_FIELD -> setSelectFieldValue()
            FieldType.MULTI_SELECT_FIELD -> setMultiSelectFieldValue()
            FieldType.SELECT_LIST_FIELD, FieldType.SELECT_LIST_TREE_FIELD -> {
                setSelectListFieldValue()
            }
            FieldType.SELECT_LIST_TEXT_FIELD -> setTextFieldValue()
            FieldType.SELECT_LIST_MULTI_TEXT_FIELD -> setTextFieldValue()
            FieldType.LOCATION_FIELD -> setLocationFieldValue()
            FieldType.PHOTO_FIELD, FieldType.SIGN_FIELD, FieldType.CARD_FIELD -> {
                setFileFieldValue()
            }
            FieldType.OCR_FIELD -> {
                setFileFieldValue()
            }
            FieldType.DETAIL_FIELD -> {
                setDetailFieldValue()
            }
            FieldType.PROVINCE_CITY_FIELD -> {
                setProvinceCityFieldValue()
            }
            FieldType.DATE_FIELD -> {
                setDateFieldValue()
            }
            FieldType.TOGGLE_FIELD -> {
                setToggleFieldValue()
            }
            FieldType.SELECT_LIST_MULTI_FIELD -> {
                setSelectListMultiFieldValue()
            }
            FieldType.YEAR -> setTextFieldValue()
            FieldType.YEARMONTH -> setTextFieldValue()
            FieldType.HTML_EDITOR_FIELD -> setHtmlEditorFieldValue()
            else -> {}
        }

        // 必需条件校验
        if (requiredConditionLinkFieldList.isNotEmpty()) {
            requiredConditionValidateHandler?.invoke(this)
        }

        // 条件统计取值
        if (isRelationStatisticsValueCond && value != null) {
            statisticsValueCondHandler?.invoke(this)
        }

        // 联动拉取明细字段
        if (linkagePullDetailSet.isNotEmpty()) {
            linkagePullDetailHandler?.invoke(this)
        }
        // 参与明细合计公式
        if (partakeDetailFormulaSet.isNotEmpty()) {
            formulaCalculateOfUpdateDetailHandle?.invoke(this)
        }
        // 查找负责人: a region field with docBelong asks for its owner and assist
        if (fieldModel.docBelong.isNotEmpty() && this.oldValue != this.value) {
            findOwnerBlock?.invoke(this)
        }

    }

    /**
     * 选项字段，通过三码获取value，
     * 枚举字段：在options中匹配“三码”或编码，取对应的value
     * 缓存字段：在缓存字典的选项中匹配
     * 没有匹配到则返回三码本身
     */
    fun getValueOfSelectFieldAndByThreePartCode(threePartCode: String): String {
        //判断是枚举还是缓存
        val optionsAll = if (fieldModel.isCacheClient) {
                val item = CacheDataDictHelper.getCacheDataDict(fieldModel.dataDictId)
                item?.optionList ?: listOf()
        } else fieldModel.options

        var value = threePartCode
        for (item in optionsAll) {
            val item_threePartCode = item.parseString("threePartCode")
            val item_encode = item.parseString("encode")
            if (item_threePartCode == threePartCode || item_encode == threePartCode) {
                value = item.parseString("value")
            }
        }

        return value
    }

    /**
     * 绑定查找负责人的block
     */
    fun bindFindOwnerBlock(handle: (FormFieldViewModel) -> Unit) {
        // Each bind method replaces whatever handler its slot held before; a slot holds one
        // handler at a time.
        findOwnerBlock = handle
    }

    /**
     * 绑定查找相关记录
     */
    fun bindLoadRecordBlock(handle: (FormFieldViewModel) -> Unit) {
        refBlock = handle
    }

    /**
     * 绑定刷新公式计算结果
     */
    fun bindFormulaCalculate(handle: (FormFieldViewModel) -> Unit) {
        formulaCalculateHandle = handle
    }

    /**
     * 更新明细后，更新公式计算结果
     */
    fun bindFormulaCalculateOfUpdateDetail(handle: (FormFieldViewModel) -> Unit) {
        formulaCalculateOfUpdateDetailHandle = handle
    }

    /**
     * 绑定下拉联动
     */
    fun bindSelectLinkage(handle: (FormFieldViewModel) -> Unit) {
        selectLinkageHandle = handle
    }

    /**
     * 绑定下拉联动extend
     */
    fun bindSelectLinkage1(handle: (FormFieldViewModel) -> Unit) {
        selectLinkageHandle1 = handle
    }

    /**
     * 绑定转码的闭包
     */
    fun bindDecodeBlock(handle: (FormFieldViewModel, Any?) -> Unit) {
        loadDecodeBlock = handle
    }

    /**
     * 绑定联动范围的闭包
     */
    fun bindSelectRangeLinkage(handle: (FormFieldViewModel) -> Unit) {
        selectRangeLinkageHandle = handle
    }

    /**
     * 绑定联动缓存字典的闭包
     */
    fun bindSelectCacheRangeLinkage(handle: (FormFieldViewModel) -> Unit) {
        selectCacheRangeLinkageHandle = handle
    }


    /**
     * 下拉多级联动，当选择一级时，设置二级对应值
     */
    fun bindSelectListSetValueToRelevance(handle: (FormFieldViewModel) -> Unit) {
        selectListSetValueToRelevanceHandle = handle
    }

    /**
     * 外键字段复制内容
     */
    fun bindCopyToBlock(handle: (FormFieldViewModel) -> Unit) {
        copyToBlock = handle
    }

    /**
     * 下拉多级联动，当选择一级时，设置关联字段对应的值，的接口方法，把指定字段的数据设置成跟自己对应的数据
     */
    fun bindSelectListSetValueToLinkageCondition(handle: (FormFieldViewModel) -> Unit) {
        selectListSetValueToLinkageConditionHandle = handle
    }

    /**
     * 绑定拉取明细闭包
     */
    fun bindSelectListPullDetail(handle: (FormFieldViewModel) -> Unit) {
        selectListPullDetailHandle = handle
    }

    /**
     * 绑定清理联动字段的闭包
     */
    fun bindClearLinkageClearFields(handle: (FormFieldViewModel) -> Unit) {
        clearLinkageClearFieldsHandle = handle
    }

    /**
     * 自定义价
     */
    fun bindCustomPrice(handle: (FormFieldViewModel) -> Unit) {
        customPriceHandle = handle
    }

    /**
     * 销售机构价
     */
    fun bindSalesOrgPrice(handler: (FormFieldViewModel)->Unit) {
        salesOrgPriceHandler = handler
    }

    /**
     * 绑定设值前的闭包
     */
    fun bindShouldSetFieldValue(handle: (FormFieldViewModel) -> Unit) {
        shouldSetFieldValueHandle = handle
    }

    /**
     * 是否联网查询
     */
    fun bindIsNeedQueryBusinessInfo(handler: (FormFieldViewModel) -> Boolean) {
        isNeedQueryBusinessInfoHandler = handler
    }

    /**
     * 必需条件校验
     */
    fun bindRequiredConditionValidate(handler: (FormFieldViewModel) -> Unit) {
        requiredConditionValidateHandler = handler
    }

    /**
     * 条件统计 取值
     */
    fun bindStatisticsValueCond(handler: (FormFieldViewModel) -> Unit) {
        statisticsValueCondHandler = handler
    }

    /**
     * 绑定拉取明细闭包
     */
    fun bindLinkagePullDetail(handler: (FormFieldViewModel) -> Unit) {
        linkagePullDetailHandler = handler
    }

    // region ***** 属性值设置 *****
    // shouldSetFieldValue
    private fun shouldSetFieldValue(newValue: Any?) {
        // Detail fields diff their old and new rows first; for every type, the bound pre-set hook
        // then runs.
        when (fieldModel.xtype) {
            FieldType.DETAIL_FIELD -> {
                shouldSetDetailFieldValue(newValue)
            }
            FieldType.SELECT_LIST_FIELD,FieldType.SELECT_LIST_TREE_FIELD -> {
                print("")
            }
            else -> {

            }
        }
        shouldSetFieldValueHandle?.invoke(this)
    }

    // 文本
    private fun setTextFieldValue() {
        // A JSONObject that has an id shows that id; any other value shows its toString, and null
        // shows an empty string.
        var selectVal = this.value?.toString() ?: ""
        if (this.value is JSONObject && (this.value as? JSONObject)?.has("id") == true) {
            selectVal = (this.value as? JSONObject)?.parseString("id") ?: ""
        }
        // Fill shielding hides the text completely: one asterisk per character, so "abc" shows as
        // "***".
        if (fieldModel.isFillShield) {
            this.showString = ""
            for (c in selectVal.indices) {
                this.showString += "*"
            }
        } else {
            if (fieldModel.isShield) {
                this.showString = FieldHelper.getShieldText(selectVal)
            } else {
                this.showString = selectVal
            }
        }
        // A mask takes precedence over both shielding modes.
        if (this.maskFieldJSON != null) {
            this.showString = maskFieldJSON?.parseString("maskValue") ?: this.showString
        }

        if(this.showString.isNotEmpty()){
            if (fieldModel.xtype == FieldType.YEAR) {
                // YEAR keeps the first space-separated token, then the part before its first dash.
                this.showString = this.showString.split(" ")[0].split("-")[0]
            } else if (fieldModel.xtype == FieldType.YEARMONTH) {
                // YEARMONTH keeps the first two dash-separated parts of the first token; with
                // fewer than two parts the text is left as is.
                val strArr = this.showString.split(" ")[0].split("-")
                if (strArr.size >= 2) {
                    this.showString = strArr[0] + "-" + strArr[1]
                }
            }
        }
        // 公式
        if (fieldModel.formula.isNotEmpty() && !this.formulaLock && this.oldValue != this.value) {
            this.formulaCalculateHandle?.invoke(this)
        }
        // 自定义价
        if (this.customPriceData != null && !this.customPriceLock) {
            this.customPriceHandle?.invoke(this)
        }

    }

    // 数字
    private fun setNumberFieldValue() {
        this.showString = this.value?.toString() ?: ""
        // From here on, value holds the string form, with null becoming "". That makes oldValue
        // comparisons in later calls string comparisons.
        this.value = this.showString
        var numberValue:Double? = null
        if (value is Double) {
            numberValue = value as Double
        } else if (value is Int) {
            numberValue = (value as Int).toDouble()
        }
        if (numberValue == null) {
            if (showString.isNotEmpty()) {
                try {
                    // Unparsable text leaves numberValue null, and showString keeps the raw text
                    // apart from the prefix cleanup below.
                    numberValue = showString.toDouble()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        if (numberValue != null) {
            // dateFormat is used here as a DecimalFormat pattern. The loop then strips leading
            // zeros and commas, stopping at a bare "0" or a "0." prefix.
            if (fieldModel.dateFormat.isNotEmpty()) {
                this.showString =
                    DecimalFormat(fieldModel.dateFormat).format(numberValue)
                while (this.showString != "0" && !this.showString.startsWith("0.") && (this.showString.startsWith(
                        "0"
                    ) || this.showString.startsWith(","))
                ) {
                    this.showString =
                        this.showString.removePrefix(if (this.showString.startsWith("0")) "0" else ",")
                }
            } else if (fieldModel.isMoney) {
                // The pattern groups thousands and forces two decimals: 1234.5 becomes "1,234.50".
                // A value of 0.5 becomes ".50", which the loop below turns into "0.50".
                this.showString = DecimalFormat(",###.00").format(numberValue)
            } else {
                // A scale of 2 builds "#.00", so 3.14159 shows as "3.14". With a scale of 0 or
                // less, the raw text is kept.
                if (fieldModel.scale > 0) {
                    var formatStr = "#."
                    for (i in 1..fieldModel.scale) {
                        formatStr += "0"
                    }
                    this.showString =
                        DecimalFormat(formatStr).format(numberValue)
                }
            }
        }
        // 去掉前置的0和逗号，前置的小数点补0
        while (this.showString != "0" && !this.showString.startsWith("0.") && (this.showString.startsWith(
                "0"
            ) || this.showString.startsWith(",") || this.showString.startsWith("."))
        ) {
            this.showString = if (this.showString.startsWith(".")) "0" + this.showString else this.showString.removeRange(0, 1)
        }
        // 公式
        if (fieldModel.formula.isNotEmpty() && !formulaLock && this.oldValue != this.value) {
            this.formulaCalculateHandle?.invoke(this)
        }
        // 自定义价
        if (this.customPriceData != null && !this.customPriceLock) {
            this.customPriceHandle?.invoke(this)
        }
    }

    // 选择
    private fun setSelectFieldValue() {
        val newValue = value?.toString() ?: ""
        // 缓存字典和快递公司字段从缓存选项中取文本
        if (!fieldModel.isCacheClient && !fieldModel.isExpressCompany) {
            // Ordinary select fields look up the option text in the field's own JSON; an unknown
            // code yields empty text.
            this.showString = FieldHelper.getOptionOfText(fieldModel.fieldJson, newValue)
        } else {
            this.showString = FieldHelper.getOptionOfText(this.selectCacheLinkageOptions, newValue)
        }
        if (this.showString.isEmpty()) {
            this.showString = ""
        }
        // 下拉联动设置子选项
        if (fieldModel.linkage) {
            // Select fields use the extend slot, selectLinkageHandle1, while toggle fields use
            // selectLinkageHandle.
            this.selectLinkageHandle1?.invoke(this)
        }
        // 下拉联动改可选范围
        if (this.selectRangeLinkageList.isNotEmpty()) {
            this.selectRangeLinkageHandle?.invoke(this)
        }
        // 下拉联动字典缓存
        if (fieldModel.isCacheClient) {
            this.selectCacheRangeLinkageHandle?.invoke(this)
        }
        // 公式
        if (fieldModel.formula.isNotEmpty() && !formulaLock && this.oldValue != this.value) {
            this.formulaCalculateHandle?.invoke(this)
        }
    }

    //多选
    private fun setMultiSelectFieldValue() {
        this.showString = value?.toString() ?: ""
        // The raw value is passed to FieldHelper.getItemOfText, and its result replaces the shown
        // text.
        this.showString = FieldHelper.getItemOfText(fieldModel.fieldJson, this.showString)
    }

    //联系人，小微公司
    private fun setSelectListFieldValue() {
        // The display key is the last dot-separated segment of the field name, so a name "a.b"
        // reads key "b" from the record.
        val key = fieldModel.name.split(".").last()
        // A value that is not a JSONObject is treated as an empty record, which gives an empty
        // showString.
        val record = value as? JSONObject ?: JSONObject()
        if (fieldModel.pullDetail.isNotEmpty()) {
            // The pull-detail handler runs before showString is rebuilt, so during the call it
            // still sees the previous display text.
            this.selectListPullDetailHandle?.invoke(this)
        }
        this.showString = record.parseString(key) ?: ""
        // A masked display string inside the record is parsed the same way as a masked value, and
        // its maskValue is shown instead.
        if (this.showString.startsWith("maskField_")) {
            this.maskFieldJSON = FieldHelper.parseMaskField(showString)
            this.showString = this.maskFieldJSON?.parseString("maskValue") ?: this.showString
        }

        if (!this.guanlianLock) {
            this.selectListSetValueToRelevanceHandle?.invoke(this)
        }
        // 外键字段复制内容
        this.copyToBlock?.invoke(this)

        // 联系人设置其他字段的数据
        if (fieldModel.linkageCondition.isNotEmpty() && !this.guanlianLock) {
            this.selectListSetValueToLinkageConditionHandle?.invoke(this)
        }

        // 业务字段，联动清空字段
        if (linkageClearFields.isNotEmpty()) {
            clearLinkageClearFieldsHandle?.invoke(this)
        }
        // 自定义价
        if (this.customPriceData != null && !this.customPriceLock) {
            this.customPriceHandle?.invoke(this)
        }
        // 销售机构价
        if (this.salesOrgPriceData != null && !this.salesOrgPriceLock) {
            this.salesOrgPriceHandler?.invoke(this)
        }
        // 公式
        if (fieldModel.formula.isNotEmpty() && !this.formulaLock && this.oldValue != this.value) {
            this.formulaCalculateHandle?.invoke(this)
        }
    }

    // 位置
    private fun setLocationFieldValue() {
        this.showString = (this.value as? JSONObject)?.parseString("location") ?: ""
    }

    /**
     * The showFileList entry for a stored file name: the last whose last path segment equals it,
     * else the one the substring scan lands on (each entry containing the name so far replaces
     * it). If none matches, the name itself.
     */
    fun showFileUrl(name: String): String {
        // An exact file-name match on the last path segment wins first.
        showFileList.lastOrNull { it.substringAfterLast('/') == name }?.let { return it }
        var url = name
        // url grows as the loop runs, so a later entry replaces it only if it contains the
        // previous match.
        for (str in showFileList) {
            if (str.contains(url)) {
                url = str
            }
        }
        return url
    }

    // 图片
    private fun setFileFieldValue() {
        this.showType = ShowType.FILE
        // A non-string value returns early. showType is still switched to FILE; a null value
        // empties showFileList, any other leaves it as it was.
        if (this.value == null) {
            this.showFileList = listOf()
        }
        val fileVal = (this.value as? String) ?: return
        // The string is first parsed as a JSON array of file objects; if that yields nothing and
        // the string is non-empty, it is tried as a single object.
        val jsonList = fileVal.toJSONArray().toJSONList().toMutableList()
        // 兼容单个json
        if (jsonList.isEmpty() && fileVal.isNotEmpty()) {
            var item = fileVal.toJSONObject()
            if (item.length() > 0 ) {
                jsonList.add(item)
            }
        }
        // An entry with localPath shows that path; any other entry shows the address UrlHelper
        // builds from its name.
        this.showFileList = jsonList.map {
            if (it.has("localPath")) {
                it.parseString("localPath")
            } else {
                UrlHelper.getFileAddress(it.parseString("name"))
            }
        }
    }

    // 详情
    private fun setDetailFieldValue() {
        this.isPassDetailVerify = false
        val detailVal = this.value as? JSONArray
        if (detailVal == null || detailVal.length() == 0) {
            this.showString = ""
        } else {
            val countStr = detailVal.length().toString()
            // Shows a localized record count, such as the count "3" for three rows; an empty or
            // missing array shows nothing.
            this.showString = LanguagesHelper.uiFormDetailRecordsCount(countStr)
        }

        // 公式
        if (fieldModel.formulaList.isNotEmpty() && !this.formulaLock) {
            this.formulaCalculateHandle?.invoke(this)
        }
    }

    // 省市
    private fun setProvinceCityFieldValue() {
        this.showString = this.value?.toString() ?: ""
    }

    // 日期
    private fun setDateFieldValue() {
        this.showString = ""
        if (this.value != null) {
            val dateStr = this.value.toString()
            // Three parsers are tried in order: service format, then year-month-day with time,
            // then year-month-day; the first non-null result wins.
            val date = dateStr.toDateOfServiceFormat() ?: (dateStr.toDateOfYmdHmsFormat() ?: dateStr.toDateOfYmdFormat())
            if (date != null) {
                // The display pattern comes from FieldHelper, which is given both the field's
                // dateFormat and the parsed date.
                this.showString = date.toString(FieldHelper.getLocalDateFormat(fieldModel.dateFormat, date))
            } else {
                // 毫秒时间戳日期
                if (fieldModel.transformTimeStamp) {
                    // When the text is not a date, it is read as milliseconds: 90000 becomes 90
                    // seconds before being described as a duration. Non-numeric text counts as 0.
                    val timestamp = dateStr.toDoubleOrNull() ?: 0.0
                    val seconds = (timestamp / 1000).toInt()
                    val duration = DateHelper.transformToDurationDescribe(seconds)
                    if (duration.isNotEmpty()) {
                        this.showString = duration
                    }
                }
            }
        }

        // 公式
        if (fieldModel.formula.isNotEmpty() && !formulaLock && oldValue != value) {
            formulaCalculateHandle?.invoke(this)
        }
        // 自定义价
        if (this.customPriceData != null && !this.customPriceLock) {
            this.customPriceHandle?.invoke(this)
        }
    }

    // 开关
    private fun setToggleFieldValue() {
        val boolValue = this.value as? Boolean
        val stringValue = this.value?.toString()
        if (boolValue != null) {
            // A real Boolean or the exact strings "true" and "false" map to localized text;
            // anything else, including null, shows empty.
            this.showString = if (boolValue) LanguagesHelper.otherTrue else LanguagesHelper.otherFalse
        } else if (stringValue == "true") {
            this.showString = LanguagesHelper.otherTrue
        } else if (stringValue == "false") {
            this.showString = LanguagesHelper.otherFalse
        } else {
            this.showString = ""
        }
        // 下拉联动设置子选项
        if (fieldModel.linkage) {
            this.selectLinkageHandle?.invoke(this)
        }

    }

    //联系人，小微公司 多选
    private fun setSelectListMultiFieldValue() {
        val arrayVal = this.value as? JSONArray
        val stringVal = this.value?.toString()
        if (arrayVal != null) {
            // Link fields take the key after the last underscore; other fields take the key after
            // the last dot. Each row's value under that key is joined with commas.
            val key = if (fieldModel.isLink) fieldModel.name.split("_").last() else fieldModel.name.split(".").last()
            this.showString = ""
            for (item in arrayVal.toJSONList()) {
                if (this.showString.isNotEmpty()) {
                    this.showString += ","
                }
                this.showString += item.parseString(key)
            }
        } else if (fieldModel.isLink && stringVal != null) {
            this.showString = stringVal
        } else if (stringVal == null) {
            this.value = null
            this.showString = ""
        }
        if (fieldModel.pullDetail.isNotEmpty()) {
            this.selectListPullDetailHandle?.invoke(this)
        }
    }

    // 富文本编辑器
    private fun setHtmlEditorFieldValue() {
        val text = this.value?.toString() ?: ""
        if (text.isNotEmpty()) {
            // Rich text is never rendered inline; any non-empty content shows a localized prompt
            // instead.
            this.showString = LanguagesHelper.uiFieldPleaseClickView
        } else {
            this.showString = ""
        }
    }
    // endregion

    // region ***** 私有方法 *****
    // 取差集删除数据
    private fun shouldSetDetailFieldValue(newValue: Any?) {
        // A non-array old or new value counts as an empty array. As a result, clearing a detail
        // field marks every old row id for deletion.
        val originArray = this.value as? JSONArray ?: JSONArray()
        val originValues = originArray.toJSONList()
        val toArray = newValue as? JSONArray ?: JSONArray()
        val toValues = toArray.toJSONList()
        val originIds = originValues.map { it.parseString("id") }
        val toIds = toValues.map { it.parseString("id") }
        // Example: old ids 1, 2, 3 and new ids 2 give 1 and 3 added to deleteDetailSet; rows with
        // a null or empty id are skipped.
        for (id in originIds) {
            if (id != null && id.isNotEmpty() && !toIds.contains(id)) {
                deleteDetailSet.add(id)
            }
        }
    }
    // endregion

    // region ***** 方法或事件 *****
    // 加载完整记录
    fun loadRecordValue(newValue: Any?) {
        // Load runs only when the new object has a non-empty id that differs from the current one,
        // so picking the same record again does nothing.
        val originId = (this.value as? JSONObject)?.parseString("id")
        val toId = (newValue as? JSONObject)?.parseString("id")
        if (toId != null && toId.isNotEmpty() && originId != toId) {
            // The fetch is asynchronous. On failure nothing changes; on success the fetched record
            // is stored through setFieldValue, replacing the passed-in object, and refBlock runs
            // afterwards.
            StoreHelper.loadDataById(this.fieldModel.moduleId, toId) { flag, value ->
                if (flag) {
                    this.setFieldValue(value)
                    this.refBlock?.invoke(this)
                }
            }
        }
    }
    // endregion

}
