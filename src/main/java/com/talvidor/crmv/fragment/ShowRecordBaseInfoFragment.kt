/*
 * Turns the record's field definitions into list rows and fills them from formValues. A
 * FormListAdapter renders only the rows that are currently visible. onCreateView sets things up in
 * a fixed order, and the adapter is created at the end of the first setFieldValues pass. Taps on
 * rows, titles, nav buttons, splitters and phone buttons reach the lambdas bound to the adapter,
 * which open other screens, maps or calls. Whether a row shows is held as flags on each row
 * (initHidden, isHiddenOfSplitter, isHiddenOfLinkage), and refreshListView filters on those flags
 * again after any change. updateFormValues replaces the values and refills every row, while
 * getRealTimeFormValues merges the rows back into a JSON copy.
 */
package com.talvidor.crmv.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import com.talvidor.crmv.R
import com.talvidor.crmv.Global
import com.talvidor.crmv.activity.FieldEditActivity
import com.talvidor.crmv.activity.SeeLogisticsActivity
import com.talvidor.crmv.activity.WebViewActivity
import com.talvidor.crmv.adapter.FormListAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.FormulaHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.JSONHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PatternMatchHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.util.MapNavUtils
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog

import org.json.JSONObject

class ShowRecordBaseInfoFragment : Fragment() {
    /**
     * Source of fieldSet, hiddenFieldCond and moduleId. It must be set before onCreateView,
     * because initFieldList reads it once; if it is null, fieldList stays empty and the list shows
     * nothing.
     */
    var viewModel: ViewModel? = null
    /**
     * The record's stored values, keyed by field name. setFieldValues reads them,
     * getRealTimeFormValues starts from a copy of them, and the title-link URL is built from them
     * rather than from the current row values.
     */
    var formValues = JSONObject()

    private var listView: ListView? = null
    private var listAdapter: FormListAdapter? = null

    /**
     * One row per fieldSet entry, in order, so each row's index equals its position; the splitter
     * code and initFieldList's getOrNull(index + 1) rely on that.
     */
    private var fieldList: List<FormFieldViewModel> = listOf()
    /**
     * A name-to-row cache that getFieldViewModel fills on its first use.
     */
    private var fieldMap: MutableMap<String, FormFieldViewModel> = mutableMapOf()

    /**
     * Set through bindFieldShowBigPicture; the adapter reaches it through a wrapper, so it may be
     * bound before or after the adapter exists.
     */
    private var fieldShowBigPictureHandle: ((String) -> Unit)? = null

    /**
     * Dispatches a row tap by field type; rows of any other type do nothing. It is used both by
     * the ListView listener and by the adapter's own item click.
     */
    private val fieldItemClickHandle = { viewModel: FormFieldViewModel ->
        when (viewModel.fieldModel.xtype) {
            FieldModel.FieldType.TEXT_FIELD -> fieldEditOfTextField(viewModel)
            FieldModel.FieldType.LOCATION_FIELD -> fieldEditOfLocationField(viewModel)
            FieldModel.FieldType.DETAIL_FIELD -> fieldEditOfDetailField(viewModel)
            FieldModel.FieldType.HTML_EDITOR_FIELD -> fieldEditOfHtmlEditorField(viewModel)
            FieldModel.FieldType.BASE_URL -> clickFieldURLFile(viewModel)
            else -> {
            }
        }
    }
    /**
     * Expects the location value to be a JSON string with location, latitude and longitude, the
     * shape setFieldValues builds. No map app gives a toast, one app navigates at once, and
     * several apps open a chooser.
     */
    private val fieldNavItemClickHandle = { viewModel: FormFieldViewModel ->
        if (viewModel.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD) {
            val json = viewModel.value.toString().toJSONObject()
            val address = json.parseOptString("location")
            val latitude = json.parseDouble("latitude")
            val longitude = json.parseDouble("longitude")
            val mapList = mutableListOf<String>()
            // Each install check that passes adds a label, and that label is also what goNav
            // receives as the chosen map.
            if (MapNavUtils.isGdMapInstalled(this.context)) {
                mapList.add("高德地图")
            }
            if (MapNavUtils.isBaiduMapInstalled(this.context)) {
                mapList.add("百度地图")
            }
            if (MapNavUtils.isTencentMapInstalled(this.context)) {
                mapList.add("腾讯地图")
            }
            if (mapList.isEmpty()) {
                Toast.makeText(this.context, "您未安装任何地图", Toast.LENGTH_SHORT).show()
            } else if (mapList.size == 1) {
                MapNavUtils.goNav(address, latitude, longitude, mapList[0], context)
            } else {
                // The action sheet is rebuilt on every tap so that its actions use the current map
                // list and coordinates.
                actionSheetDialog = ActionSheetDialog2(this.activity!!)
                mapList.forEach {
                    this.actionSheetDialog?.addAction(it) {
                        MapNavUtils.goNav(address, latitude, longitude, it, context)
                    }
                }
                this.actionSheetDialog?.show()
            }
        }
    }
    /**
     * Holds the most recent chooser; it is replaced on every nav tap that finds more than one map.
     */
    internal var actionSheetDialog: ActionSheetDialog2? = null

    /**
     * A title tap builds a URL from the field's externalLinkCfg url and cfg together with the
     * stored formValues, and opens it in WebViewActivity; an empty result shows a hint instead.
     */
    private val fieldItemClickTitleHandler = { viewModel: FormFieldViewModel ->
        val externalLinkCfg = viewModel.fieldModel.externalLinkCfg.toJSONObject()
        val url = externalLinkCfg.parseString("url")
        val cfg = externalLinkCfg.parseString("cfg")
        val enterURL = ParametersHelper.getURLOfURLAndCfg(url, cfg, this.formValues)
        if (enterURL.isNotEmpty()) {
            val intent = Intent(this.activity, WebViewActivity::class.java)
            intent.putExtra("ENTER_URL", enterURL)
            this.startActivity(intent)
        } else {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
        }
    }

    /**
     * Reads splitterIsOpen on the toggled splitter and gives every later row the inverse as its
     * hidden flag, up to the next splitter. Example: with a splitter at index 3 closed, rows 4 and
     * 5 are hidden and the loop stops at a splitter at 6, which keeps its own flag.
     */
    private val fieldSplitterOpenHandle = { viewModel: FormFieldViewModel ->
        for (fieldViewModel in this.fieldList) {
            if (fieldViewModel.index > viewModel.index) {
                // Non-splitter rows after the toggled one take the flag; the first splitter
                // reached ends the walk, so the sections after it are left as they were.
                if (fieldViewModel.fieldModel.xtype != FieldModel.FieldType.SPLITTER || fieldViewModel.index <= viewModel.index) {
                    fieldViewModel.isHiddenOfSplitter = !viewModel.splitterIsOpen
                } else {
                    break
                }
            }
        }
        this.refreshListView()
    }

    /**
     * Only fields flagged as a phone or a fixed phone can place a call; taps on other rows are
     * ignored.
     */
    private val fieldCallHandle = { viewModel: FormFieldViewModel ->
        if (viewModel.fieldModel.isPhone || viewModel.fieldModel.isFixedPhone) {
            callTelephone(viewModel)
        }
    }

    /**
     * Bound to every row in initFieldList, so a row can trigger linkage on other rows by name.
     */
    private val fieldSelectLinkageHandle = { fieldViewModel: FormFieldViewModel ->
        fieldSelectLinkage(fieldViewModel)
    }

    /**
     * Order matters. The list view must exist before its listener is set, fieldList must exist
     * before the dictionary loads and the values, and setFieldValues ends by creating the adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_show_record_base_info, container, false)
        initInjectViews(view)
        initListView()
        initFieldList()
        initDataDict()
        setFieldValues()
        return view
    }

    @JvmName("getRealTimeFormValues")
    fun getRealTimeFormValues(): JSONObject {
        // Works on a clone, so merging the row values never changes this.formValues.
        val formValues = this.formValues.clone()
        this.fieldList.forEach {
            // Splitter rows hold no value.
            if (it.fieldModel.xtype == FieldModel.FieldType.SPLITTER) {
                return@forEach
            }
            if (it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD || it.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                // A select-list row stores its object under the first segment of its name, so
                // "customer.name" writes to "customer". A null or non-object value writes null
                // under that key.
                val key = it.fieldModel.name.split(".").first()
                val optObj = (it.value as? JSONObject)
                if (optObj != null) formValues.putAnyOfCrude(key, optObj.clone())
                else formValues.putAnyOfCrude(key, null)
                return@forEach
            }
            // A location object is spread into top-level keys. A null value leaves whatever the
            // clone already had for those keys.
            if (it.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD) {
                val optObj = (it.value as? JSONObject)
                if (optObj != null) {
                    optObj.toMap().forEach {
                        formValues.putAnyOfCrude(it.key, it.value)
                    }
                }
                return@forEach
            }
            // Every other row writes under its full name, and a null value becomes "".
            formValues.putAny(it.fieldModel.name, it.value ?: "")
        }
        return formValues
    }

    /**
     * The adapter looks the handler up only when a picture is tapped, so this can be called at any
     * time before that.
     */
    fun bindFieldShowBigPicture(handler: (String) -> Unit) {
        this.fieldShowBigPictureHandle = handler
    }

    private fun initInjectViews(view: View) {
        this.listView = view.findViewById(R.id.list_view)
    }

    private fun initListView() {
        // Row clicks coming from the ListView go to the same type dispatch as the adapter's item
        // click.
        this.listView?.let {
            it.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    listAdapter?.let {
                        val item = it.getItem(position)
                        if (item != null) {
                            fieldItemClickHandle(item)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the rows, then sets each splitter section's starting visibility in one pass over the
     * list, in order.
     */
    private fun initFieldList() {
        viewModel?.fieldSet?.let {
            this.fieldList = it.mapIndexed { index, fieldJson ->
                val fieldModel = FieldModel(fieldJson)
                val fieldViewModel = FormFieldViewModel(fieldModel, true, index)
                fieldViewModel.bindSelectLinkage(fieldSelectLinkageHandle)
                fieldViewModel
            }
            // True while inside a section whose "start" splitter is collapsed by default; every
            // non-splitter row takes this value as its hidden flag.
            var isSplitterShowLine = false
            this.fieldList.forEach {
                if (it.fieldModel.xtype == FieldModel.FieldType.SPLITTER) {
                    // A "start" splitter is always shown, and its section is hidden unless
                    // defExpanded is set. It cannot be opened when the very next row is an "end"
                    // splitter: with start at 2 and end at 3 the section is empty.
                    if (it.fieldModel.name == "start") {
                        isSplitterShowLine = it.fieldModel.defExpanded.not()
                        it.isHiddenOfSplitter = false
                        it.splitterOpenEnable = !(this.fieldList.getOrNull(it.index + 1)?.let {
                            it.fieldModel.xtype == FieldModel.FieldType.SPLITTER && it.fieldModel.name == "end"
                        } ?: false)
                        it.splitterIsOpen = it.fieldModel.defExpanded
                    } else if (it.fieldModel.name == "end") {
                        it.isHiddenOfSplitter = true
                        isSplitterShowLine = false
                    }
                } else {
                    it.isHiddenOfSplitter = isSplitterShowLine
                }
            }
        }
    }

    /**
     * Only select fields without notFirstLoad are handled here; setFieldValues fetches text from
     * the server for the others. Each matching source shows a wait dialog, loads its options, and
     * then applies the current value again so it can be matched against the options. One field can
     * start both loads.
     */
    private fun initDataDict() {
        this.fieldList.forEach { fieldViewModel ->
            val fieldModel = fieldViewModel.fieldModel
            if (fieldModel.xtype != FieldModel.FieldType.SELECT_FIELD || fieldModel.notFirstLoad) {
                return@forEach
            }

            if (fieldModel.isCacheClient) {
                val loadingDialog = WaitDialog.showProgressDialog(this.activity, "")
                CacheDataDictHelper.getCacheDataDict(fieldModel.dataDictId) { cacheDataDictModel ->
                    loadingDialog.dismiss()
                    // With no model there are no options to set; the dialog has already been
                    // dismissed.
                    if (cacheDataDictModel == null) {
                        return@getCacheDataDict
                    }
                    fieldViewModel.selectCacheLinkageOptions = cacheDataDictModel.optionList
                    setFieldValue(fieldViewModel, fieldViewModel.value)
                }
            }

            if (fieldModel.isExpressCompany) {
                val loadingDialog = WaitDialog.showProgressDialog(this.activity, "")
                CacheDataDictHelper.getExpressCompanyOptions { optionList ->
                    loadingDialog.dismiss()
                    if (optionList.isEmpty()) {
                        return@getExpressCompanyOptions
                    }
                    fieldViewModel.selectCacheLinkageOptions = optionList
                    setFieldValue(fieldViewModel, fieldViewModel.value)
                }
            }
        }
    }

    /**
     * The new object replaces the old one rather than being merged into it, and every row is
     * refilled.
     */
    fun updateFormValues(formValues: JSONObject) {
        this.formValues = formValues
        setFieldValues()
    }

    private fun setFieldValues() {
        // Clears every row first, so a field missing from the new values does not keep its old
        // value.
        this.fieldList.forEach { it.setFieldValue(null) }
        this.fieldList.forEach {
            val fieldModel = it.fieldModel
            when {
                fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                        || fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                    // Uses the same first-segment key as getRealTimeFormValues. An empty object
                    // leaves the row cleared.
                    val key = fieldModel.name.split(".").first()
                    val value = formValues.parseJSONObject(key)
                    if (value.length() > 0) {
                        it.setFieldValue(value)
                    }
                }
                fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD -> {
                    // Reads record-level keys, so every location row shows the same point. The row
                    // is set only when the address is non-empty and both coordinates parse to
                    // non-zero, and the object is built in the shape the nav handler expects.
                    val address = formValues.parseString("location")
                    val latitude = formValues.parseDouble("latitude")
                    val longitude = formValues.parseDouble("longtitude")
                    if (address.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                        val jsonObject = JSONObject().put("location", address).put("latitude", latitude).put("longitude", longitude)
                        it.setFieldValue(jsonObject)
                    }
                }
                fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD -> {
                    // Detail rows fill in later from a network request.
                    setFieldValueOfDetail(it)
                }
                fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD -> {
                    // The display text comes from the server for the stored item under this
                    // field's dictionary. The callback sets both the raw value and the text, then
                    // redraws only this row.
                    if (fieldModel.notFirstLoad) {
                        val value = formValues.parseAny(fieldModel.name)
                        val params = mutableMapOf<String, Any>()
                        params["dict"] = it.fieldModel.dataDictId
                        params["item"] = value
                        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getDicDataItemText, params) { isSuccess, json ->
                            if (isSuccess) {
                                val text = json.parseString("data")
                                it.setSeletFieldValueAndShowString(value, text)
                                this.listAdapter?.updateModel(it)
                            }
                        }
                    } else {
                        val value = formValues.parseAny(fieldModel.name)
                        it.setFieldValue(value)
                    }
                }
                else -> {
                    val value = formValues.parseAny(fieldModel.name)
                    it.setFieldValue(value)
                }
            }
        }

        // Each hidden-field condition is evaluated against the merged row values; when it yields
        // "true", the rows named in its targetField are hidden. Nothing here sets initHidden back
        // to false, so a row hidden once stays hidden after later updates.
        val hiddenFieldCond = viewModel?.hiddenFieldCond
        if (hiddenFieldCond != null && hiddenFieldCond.isNotEmpty()) {
            val formValues = this.getRealTimeFormValues()
            hiddenFieldCond.forEach {
                val result = FormulaHelper.formulaOfCalculateValueJudgeCondition(it, formValues)
                if (result == "true") {
                    // targetField is split on commas and matched exactly against names, so "a,b"
                    // hides rows a and b.
                    val names = it.parseString("targetField").split(",")
                    this.fieldList.forEach { fieldViewModel ->
                        if (names.contains(fieldViewModel.fieldModel.name)) {
                            fieldViewModel.fieldModel.initHidden = true
                        }
                    }
                }
            }
        }

        this.refreshListView()
    }

    /**
     * Keeps only the rows with no hiding flag. The row just above a "start" splitter gets
     * hideSplitLine, so no divider is drawn over the section header; for rows [A, start, B], only
     * A is marked.
     */
    private fun refreshListView() {
        val fieldList = this.fieldList.filter {
            it.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD
                    && !it.fieldModel.initHidden
                    && !it.isHiddenOfSplitter
                    && !it.isHiddenOfLinkage
        }
        (1 until fieldList.size).forEach {
            fieldList[it - 1].hideSplitLine = fieldList[it].fieldModel.xtype == FieldModel.FieldType.SPLITTER && fieldList[it].fieldModel.name == "start"
        }
        // The adapter is created once, with all handlers bound, and needs the activity to be
        // attached; later calls only swap in the filtered list.
        if (this.listAdapter == null) {
            this.listAdapter = FormListAdapter(this.activity!!, R.layout.form_field_view, fieldList)
            this.listAdapter!!.bindItemClick(this.fieldItemClickHandle)
            this.listAdapter!!.bindItemNavClick(this.fieldNavItemClickHandle)
            this.listAdapter!!.bindItemClickTitle(this.fieldItemClickTitleHandler)
            this.listAdapter!!.bindSplitterOpen(this.fieldSplitterOpenHandle)
            this.listAdapter!!.bindCall(this.fieldCallHandle)
            // The wrapper reads the handler at tap time, so a handler bound later still receives
            // the taps.
            this.listAdapter!!.bindShowBigPicture {
                this.fieldShowBigPictureHandle?.invoke(it)
            }
            this.listView?.setAdapter(this.listAdapter)
        } else {
            this.listAdapter?.updateModelList(fieldList)
        }
    }

    /**
     * Updates the row and redraws just that row; before the adapter exists, only the model
     * changes.
     */
    private fun setFieldValue(fieldViewModel: FormFieldViewModel, fieldValue: Any?) {
        fieldViewModel.setFieldValue(fieldValue)
        this.listAdapter?.updateModel(fieldViewModel)
    }

    /**
     * Loads the records of another module linked to this record's id and stores the response's
     * data array as the value. It returns silently when the record id or the module id is empty.
     */
    private fun setFieldValueOfDetail(fieldViewModel: FormFieldViewModel) {
        val objectId = this.formValues.parseString("id")
        if (objectId.isEmpty()) {
            return
        }
        if (fieldViewModel.fieldModel.moduleId.isEmpty()) {
            return
        }
        val params = mutableMapOf<String, Any?>()
        params["module_id"] = fieldViewModel.fieldModel.moduleId
        params["moduleId"] = fieldViewModel.fieldModel.moduleId
        // The module id is sent under two keys, and paging is turned off so all linked rows come
        // back at once.
        params["isPaging"] = false
        params["isExcludeEmp"] = true
        val mainModuleId = this.viewModel?.moduleId ?: ""
        params["main_module_id"] = mainModuleId
        // The link key is object_id unless the field names its own related field.
        if (fieldViewModel.fieldModel.relatedFieldName.isEmpty()) {
            params["object_id"] = objectId
        } else {
            params[fieldViewModel.fieldModel.relatedFieldName] = objectId
        }
        // The view id defaults to this form's module id, and in-storage fields use "in_storage"
        // instead.
        var viewId: String? = this.viewModel?.moduleId
        if (fieldViewModel.fieldModel.fromInstorage) {
            viewId = "in_storage"
        }
        fieldViewModel.fieldModel.detailPullCondition?.let {
            if (it.isNotEmpty()) {
                // The JSON array condition is sent as the string form of its list of strings.
                params["searchCondition"] = it.toJSONArray().toStringList().toString()
            }
        }
        val waitDialog = WaitDialog.showProgressDialog(this.activity, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getRecordUrl(fieldViewModel.fieldModel.moduleId, viewId ?: ""), params) { success, json ->
            waitDialog.dismiss()
            if (success) {
                val data = json.parseJSONArray("data")
                setFieldValue(fieldViewModel, data)
            }
        }
    }

    /**
     * Builds the cache on the first call. If fieldList is still empty then, the map stays empty
     * and is built again on the next call. When two rows share a name, the later one wins.
     */
    fun getFieldViewModel(name: String): FormFieldViewModel? {
        if (this.fieldMap.isEmpty()) {
            this.fieldList.forEach {
                this.fieldMap[it.fieldModel.name] = it
            }
        }
        return this.fieldMap[name]
    }

    /**
     * Only a courier-number field linked to an express-company field does anything: it opens the
     * logistics screen with both values, and does nothing if either value is null.
     */
    private fun fieldEditOfTextField(fieldViewModel: FormFieldViewModel) {
        if (fieldViewModel.fieldModel.isCourierNumber && fieldViewModel.fieldModel.expressCompanyField.isNotEmpty()) {
            if (fieldViewModel.value == null) {
                return
            }
            val expressFieldValue = this.getFieldViewModel(fieldViewModel.fieldModel.expressCompanyField)?.value
            if (expressFieldValue == null) {
                return
            }
            val courierNumberFieldValue = fieldViewModel.value
            if (courierNumberFieldValue == null) {
                return
            }
            val parameters = mutableMapOf<String, Any>()
            parameters["courierNumber"] = courierNumberFieldValue
            parameters["expressCompanyCode"] = expressFieldValue
            val intent = Intent(this.activity, SeeLogisticsActivity::class.java)
            intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
            this.startActivity(intent)
        }
    }

    /**
     * Passes the field JSON, the value as a string (null if unset) and the row's readOnly flag to
     * the editor.
     */
    private fun fieldEditOfLocationField(fieldViewModel: FormFieldViewModel) {
        val intent = Intent(this.activity, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", fieldViewModel.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", fieldViewModel.value?.toString())
        intent.putExtra("READONLY", fieldViewModel.readOnly)
        this.startActivity(intent)
    }

    /**
     * Checks the module id and view id locally first, then loads the module asynchronously and
     * confirms the view exists before opening the editor.
     */
    private fun fieldEditOfDetailField(fieldViewModel: FormFieldViewModel) {
        if (fieldViewModel.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        if (fieldViewModel.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        ModuleHelper.getModule(this.activity!!, fieldViewModel.fieldModel.moduleId) {
            if (it == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            if (it.getViewModel(fieldViewModel.fieldModel.viewId) == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            val intent = Intent(this.activity, FieldEditActivity::class.java)
            intent.putExtra("FIELD_MODEL", fieldViewModel.fieldModel.fieldJson.toString())
            intent.putExtra("FIELD_VALUE", fieldViewModel.value?.toString())
            intent.putExtra("READONLY", fieldViewModel.readOnly)
            this.startActivity(intent)
        }
    }

    private fun clickFieldURLFile(fieldViewModel: FormFieldViewModel) {
        // The stored value itself is opened as the URL; with no value, nothing opens.
        val fieldValue = fieldViewModel.value?.toString() ?: return
        val intent = Intent(this.activity, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", fieldValue)
        this.startActivity(intent)
    }

    private fun fieldEditOfHtmlEditorField(fieldViewModel: FormFieldViewModel) {
        val intent = Intent(this.activity, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", fieldViewModel.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", fieldViewModel.value?.toString())
        intent.putExtra("READONLY", fieldViewModel.readOnly)
        this.startActivity(intent)
    }

    /**
     * Rejects an empty or badly formatted number, then stops if the call permission check fails.
     * The call goes through a virtual number only when both the account and the field enable it;
     * otherwise the number is dialled directly.
     */
    private fun callTelephone(model: FormFieldViewModel) {
        val phone = model.value?.toString() ?: ""
        if (phone.isEmpty() || !PatternMatchHelper.matchPhoneNumber(phone)) {
            Global.showMessage(LanguagesHelper.hintPhoneNumberFormatError)
            return
        }

        if (!PermissionHelper.checkCallPhonePermission(this.activity!!, 0)) {
            return
        }

        if (LoginHelper.getAccountModel().enableVirtualNumber && model.fieldModel.enableVirtualNumber) {
            val url = UrlHelper.getVirtualNumberUrl
            val params = hashMapOf<String, Any>()
            params["telB"] = phone
            val loadingDialog = WaitDialog.showProgressDialog(this.activity, "")
            HttpRequestHelper.requestOfBgThreadPost(url, params) { success, json ->
                loadingDialog.dismiss()
                // On failure the server's msg is shown, or a default hint when msg is empty.
                if (!success || !JSONHelper.parseBoolean(json, "success")) {
                    val msg = JSONHelper.parseString(json, "msg")
                    Global.showMessage(if (msg.isEmpty()) LanguagesHelper.hintFailedToGetVirtualTrumpet else msg)
                    return@requestOfBgThreadPost
                }
                val telX = JSONHelper.parseString(json, "telX")
                val optType = JSONHelper.parseInt(json, "optType")
                // Dials only when optType is 1 and telX passes the phone check; any other response
                // does nothing.
                if (optType == 1 && PatternMatchHelper.matchPhoneNumber(telX)) {
                    val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$telX"))
                    this.startActivity(intent)
                }
            }
        } else {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
            this.startActivity(intent)
        }
    }

    /**
     * Runs in two passes: first every mode-1 target is shown, then targets whose filter matches
     * are hidden again. A target named by several filters therefore stays hidden if any one of
     * them matches.
     */
    private fun fieldSelectLinkage(model: FormFieldViewModel) {
        model.fieldModel.fieldFilters.forEach {
            val linkageField = it.parseString("linkageField")
            val mode = it.parseInt("mode")
            getFieldViewModel(linkageField)?.let {
                if (mode == 1) {
                    it.isHiddenOfLinkage = false
                }
            }
        }
        model.fieldModel.fieldFilters.forEach { fieldFilter ->
            val linkageField = fieldFilter.parseString("linkageField")
            val mode = fieldFilter.parseInt("mode")
            val value = model.value?.toString() ?: ""
            val fieldFilterValue = fieldFilter.parseString("value")
            // A filter value of "-1" matches any non-empty value. Example: with a filter on "2" in
            // mode 1, choosing "2" hides the target and choosing "3" leaves it shown.
            if (value == fieldFilterValue || (fieldFilterValue == "-1" && value.isNotEmpty())) {
                getFieldViewModel(linkageField)?.let {
                    // When isEmpty is set, the target's value is cleared, and in that case it is
                    // not hidden.
                    if (fieldFilter.parseBoolean("isEmpty")) {
                        this.setFieldValue(it, null)
                    } else if (mode == 1) {
                        it.isHiddenOfLinkage = true
                    }
                }
            }
        }
        // Redraws the list so the changed linkage flags take effect.
        this.refreshListView()
    }
}
