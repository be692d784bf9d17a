/*
 * Shows one workflow audit task as a form and lets the user act on it. onCreate reads the
 * launching Intent. initModule then resolves the module and view, builds the field list, loads
 * dictionaries and detail rows, fills values from formValues and fetches the audit conditions.
 * refreshListView turns the visible fields into the adapter. A header view at list position 0
 * takes the audit input: GGAuditTaskQuestionView when the question flag is set, otherwise
 * GGAuditTaskAuditView. Operations picked in the operation view come back through
 * onActivityResult, and the shared currentOperation and currentParams carry multi-step flows such
 * as delegation with a comment.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.FormListAdapter
import com.talvidor.crmv.dataModels.CacheDataDictModel
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.JSONHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PatternMatchHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.AuditTaskAuditView
import com.talvidor.crmv.views.AuditTaskTitleView
import com.talvidor.crmv.views.FormPerigonView
import com.talvidor.crmv.views.GGAuditTaskAuditView
import com.talvidor.crmv.views.GGAuditTaskQuestionView
import com.talvidor.crmv.views.InputView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject
import java.io.File

/**
 * Keeps all screen state in mutable fields. Several network callbacks end a successful task action
 * with setResult(RESULT_OK) and finish().
 */
class AuditTaskActivity : Activity() {

    /**
     * Overlay that asks for a comment after delegate employees are chosen; its sure button runs
     * huishen and its cnacle button only hides it.
     */
    private var inputReasonView: InputView? = null
    private var titleView: AuditTaskTitleView? = null
    private var listView: ListView? = null
    /**
     * Only auditViewGG and questionView are assigned in the code shown, and only one of them,
     * chosen by isQuestion, is ever non-null.
     */
    private var auditView: AuditTaskAuditView? = null
    /**
     * Null when isQuestion is true, so employee picks, photos and audit conditions silently do
     * nothing in question mode.
     */
    private var auditViewGG: GGAuditTaskAuditView? = null
    private var questionView: GGAuditTaskQuestionView? = null
    private var operationView: OperationView? = null
    private var showBigPictureView: ShowBigPictureView? = null

    private var moduleId: String = ""
    private var viewId: String = ""
    /**
     * The audited record as JSON; loadFormValues replaces it wholesale, after which setFieldValues
     * re-reads every field from it.
     */
    internal var formValues: JSONObject = JSONObject()
    private var enterMenuText: String = ""
    /**
     * Passed with the allow-modify and ban flags to OperationHelper to decide which operations are
     * offered.
     */
    private var myTaskWFTaskType: Int = 0
    internal var myTaskWFTaskId: String = ""
    private var myTaskWFAllowModify: Boolean = false
    /**
     * Defaults to true when the extra is missing, unlike the other boolean extras, which default
     * to false.
     */
    private var isBan: Boolean = false
    private var isQuestion: Boolean = false
    private var questionStr: String? = ""

    private var formType: String = ""

    private var moduleModel: ModuleModel? = null
    private var viewModel: ViewModel? = null
    private var operationList: List<OperationModel> = listOf()
    /**
     * Built once by initFieldList in fieldSet order; FormFieldViewModel.index is the position in
     * this list, which the splitter toggle relies on.
     */
    internal var fieldList: List<FormFieldViewModel> = listOf()
    /**
     * Name-to-model cache filled lazily by getFieldViewModel from fieldList on first lookup and
     * never rebuilt afterwards.
     */
    private val fieldMap: MutableMap<String, FormFieldViewModel> = mutableMapOf()
    /**
     * Delegation parameters staged by operationSelectedRecordMethod1 and consumed by huishen once
     * the comment is entered; cleared after the request returns.
     */
    private var currentParams:  MutableMap<String, Any?>?=null

    /**
     * Remembered by operationSelectRecordMethod so that onActivityResult knows which operation the
     * selected employee record belongs to.
     */
    private var currentOperation: OperationModel? = null

    private var perigonItemList: List<PerigonItemModel> = listOf()
    internal var perigonView: FormPerigonView? = null

    private var listAdapter: FormListAdapter? = null

    /**
     * Set only after a successful reload in loadFormValues; onBackPressed then returns the new
     * record as RECORD_DATA.
     */
    private var isUpdatedFormValues: Boolean = false

    /**
     * Target file for the camera; it must be set before the camera starts, because the capture
     * result carries no path and onActivityResult reads it from here.
     */
    private var photographFilePath: File? = null

    // region Life Cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters: views must be found before the Intent data configures them, and
        // initModule needs moduleId and viewId from initEnterData.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_task)

        initInjectViews()
        initEnterData()
        initTitleView()
        initModule()


    }

    /**
     * Sends the staged delegation: it takes currentParams (or an empty map if none were staged),
     * adds the typed comment as delegateComment and posts to the assist URL. An empty comment
     * shows a prompt and keeps the overlay open. On success the activity finishes with RESULT_OK;
     * on failure the server msg is shown, falling back to a generic failure text.
     */
    private fun huishen() {
            // toString on a null text yields the string "null", which is not empty, so a missing
            // input view does not stop the request here.
            var comment = inputReasonView?.input?.text.toString()
            if (comment.isEmpty()){
                Global.showMessage("请输入意见")
                return
            }

            inputReasonView?.visibility=View.GONE

            val url = UrlHelper.myTaskWFXieBan
            var  params = currentParams?:mutableMapOf()
            params["delegateComment"] = comment
            val waitDialog = WaitDialog.showProgressDialog(this, "")
            HttpRequestHelper.requestOfBgThreadPost(url, params) { isOk: Boolean, response: JSONObject ->
                waitDialog.dismiss()
                // Cleared whatever the outcome, so a retry after failure starts from an empty
                // parameter map unless the employee selection is repeated.
                currentParams = null
                if (isOk && response.parseBoolean("success")) {
                    Global.showMessage(LanguagesHelper.hintOperationSuccess)
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    val msg = response.parseString("msg")
                    Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
                }
            }
    }

    private fun initInjectViews() {
        // Both buttons of the comment overlay are wired here once; sure triggers the network call
        // in huishen.
        inputReasonView = findViewById<InputView>(R.id.inputReason)

        inputReasonView?.cnacle?.setOnClickListener {
            inputReasonView?.visibility = View.GONE


        }
        inputReasonView?.sure?.setOnClickListener {
                huishen()

        }
        titleView = findViewById<AuditTaskTitleView>(R.id.title_view)
        listView = findViewById<ListView>(R.id.list_view)
        // A safe cast leaves the field null if the layout holds another view type, and later calls
        // on it are then skipped by the ?. operators.
        operationView = findViewById<View>(R.id.operation_view) as? OperationView
        perigonView = findViewById<View>(R.id.perigon_view) as? FormPerigonView
        showBigPictureView = findViewById<ShowBigPictureView>(R.id.show_big_picture_view)
    }

    private fun initEnterData() {
        // Reads every launch extra into fields; missing string extras become empty strings, and
        // moduleId and viewId are checked for emptiness in initModule.
        intent.apply {
            this@AuditTaskActivity.isQuestion = this.getBooleanExtra(AuditTaskActivity.INTENT_EXTRA_ISQUESTION, false)
            this@AuditTaskActivity.questionStr = this.getStringExtra(AuditTaskActivity.INTENT_EXTRA_QUESTION_STRING)

            this@AuditTaskActivity.moduleId = this.getStringExtra(AuditTaskActivity.INTENT_EXTRA_MODULE_ID) ?: ""
            this@AuditTaskActivity.viewId = this.getStringExtra(AuditTaskActivity.INTENT_EXTRA_VIEW_ID) ?: ""
            this@AuditTaskActivity.myTaskWFTaskType = this.getIntExtra(AuditTaskActivity.INTENT_EXTRA_MY_TASK_WF_TASK_TYPE, 0)
            this@AuditTaskActivity.myTaskWFTaskId = this.getStringExtra(AuditTaskActivity.INTENT_EXTRA_MY_TASK_WF_TASK_ID) ?: ""
            this@AuditTaskActivity.myTaskWFAllowModify = this.getBooleanExtra(AuditTaskActivity.INTENT_EXTRA_MY_TASK_WF_ALLOW_MODIFY, false)
            this@AuditTaskActivity.isBan = this.getBooleanExtra(AuditTaskActivity.INTENT_EXTRA_MY_TASK_WF_ALLOW_Ban, true)
            // The form values travel as a JSON string and are parsed into the working JSONObject
            // here.
            this@AuditTaskActivity.formValues = (this.getStringExtra(AuditTaskActivity.INTENT_EXTRA_FORM_VALUES) ?: "").toJSONObject()
        }
    }

    private fun initTitleView() {
        // The back, quick and right handlers are lambda properties initialised at construction, so
        // they already exist when this binding runs during onCreate.
        titleView?.apply {
            setTitle(LanguagesHelper.uiMyTaskWFAudit)
            bindBack(titleViewBackHandle)
            bindQuick(titleViewQuickHandle)
            bindRight(titleViewRightHandle)
        }
    }

    /**
     * Stops with a message at the first missing piece: module id, view id, module definition, then
     * view definition. Only when all four resolve does it build the screen in the fixed order
     * below.
     */
    private fun initModule() {
        if (this.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        if (this.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        this.moduleModel = ModuleHelper.getModule(this.moduleId)
        if (this.moduleModel == null) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        this.viewModel = this.moduleModel?.getViewModel(this.viewId)
        if (this.viewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // initListView must add the header before refreshListView (reached through setFieldValues)
        // assigns the adapter. The dictionary callbacks from initDataDict update the adapter only
        // once it exists.
        initOperationView()
        initListView()
        initPerigonView()
        initFieldList()
        initDataDict()
        setFieldValues()
        loadAuditCondition()
    }

    /**
     * The operation list depends on task type, allow-modify, view id and the ban flag; with no
     * operations the operation view is left unconfigured.
     */
    private fun initOperationView() {
        this.operationList = OperationHelper.getMyTaskWFOperations(
            this.moduleId,
            this.myTaskWFTaskType,
            this.myTaskWFAllowModify,
            this.viewId,
            isBan
        )
        if (this.operationList.isEmpty()) {
            return
        }
        // Each operation is wrapped with its display text and id, keeping the OperationModel so
        // the select handler can dispatch on operationId.
        val modelList = this.operationList.map { x -> OperationView.OperationViewModel(x.text, x.operationId, x) }
        operationView?.setModelList(modelList)
        operationView?.bindDidSelectItem(operationViewDidSelectItemHandle)
    }

    /**
     * Adds exactly one header view, so adapter positions are list positions minus one; the
     * question view and the audit view share the same submit handler.
     */
    private fun initListView() {
        if (isQuestion) {
            questionView = GGAuditTaskQuestionView(this).apply {
                bindSubmitQuestionAudit(auditViewSubmitAuditHandler)
                setQuestionStr(this@AuditTaskActivity.questionStr ?: "")
                listView?.addHeaderView(this)
            }
        } else {
            auditViewGG = GGAuditTaskAuditView(this).apply {
                bindSubmitAudit(auditViewSubmitAuditHandler)
                bindSelectEmployee(selectEmployee)
                bindSelectCSEmployee(selectCSEmployee)
                bindPhotograph(infoViewPhotographHandle)
                bindSelectPhoto(infoViewSelectPhotoHandle)
                bindShowBigPicture(infoViewShowBigPictureHandle)
                listView?.addHeaderView(this)
            }
        }

        // Position 0 is the header, so clicks on it are ignored; for example, a click at list
        // position 3 maps to adapter item 2.
        listView?.setOnItemClickListener { parent, itemView, realPosition, id -> // 减去SubmitView
            if (realPosition == 0) {
                return@setOnItemClickListener
            }
            val fieldViewModel = this@AuditTaskActivity.listAdapter?.getItem(realPosition - 1)
            if (fieldViewModel != null) {
                fieldItemClickHandle(fieldViewModel)
            }
        }
    }

    /**
     * Looks for a companion view named after the module id plus MPerigonView. Each of its fields
     * becomes a related-records item tied to formValues, and the title's quick button is enabled
     * only when at least one item exists.
     */
    private fun initPerigonView() {
        val perigonViewId = "${ModuleHelper.getSmallHumpModuleId(this.moduleId)}MPerigonView"
        val viewModel = this.moduleModel?.getViewModel(perigonViewId)
        if (viewModel == null) {
            return
        }
        this.perigonItemList = viewModel.fieldSet.map { x -> PerigonItemModel(x, this.formValues) }
        if (this.perigonItemList.isEmpty()) {
            return
        }

        this.perigonView?.apply {
            bindSelectItem(perigonViewSelectItemHandle)
            setModelList(this@AuditTaskActivity.perigonItemList)
        }
        this.titleView?.openQuick(true)
    }

    /**
     * Builds fieldList from the view's fieldSet and computes the splitter visibility. For the
     * datamodifymview view (compared case-insensitively), it also starts one module load per entry
     * of the detailConditions JSON, each with its own wait dialog and a FieldListLoadHandler.
     */
    private fun initFieldList() {
        val fieldSet = this.viewModel?.fieldSet ?: return
        val isDataModify = this.viewModel?.viewId?.lowercase() == "datamodifymview"
        if (isDataModify) {
            // detailConditions is stored as a JSON array inside a string field; if it is missing
            // or fails to parse, no loads start.
            val conditions = this.formValues.parseString("detailConditions")?.toJSONArray()?.toJSONList() ?: listOf()
            for (condition in conditions) {
                val title = condition.parseString("title")
                val mainModuleId = condition.parseString("mainModuleId")
                val moduleId = condition.parseString("moduleId")
                val currentModuleId = condition.parseString("moduleId")
                // When parseOptString yields null the list view id falls back to the small-hump
                // module id plus mlist.
                val mViewId = condition.parseOptString("mViewId")
                    ?: "${ModuleHelper.getSmallHumpModuleId(moduleId)}mlist"
                val mainObjectId = condition.parseString("mainObjectId")

                val parameters = mutableMapOf<String, Any?>(
                    Pair("module_id", currentModuleId),
                    Pair("moduleId", moduleId),
                    Pair("isPaging", false),
                    Pair("isExcludeEmp", true),
                    Pair("main_module_id", mainModuleId),
                    Pair("object_id", mainObjectId)
                )
                val waitDialog = WaitDialog.showProgressDialog(this, "")
                ModuleHelper.getModule(this, currentModuleId, FieldListLoadHandler(this, mViewId, parameters, currentModuleId, waitDialog, title, moduleId, condition))
            }
        }
        // In data-modify views the field named conditions is flagged with showTable before the
        // FieldModel is built, so the flag is part of that model.
        this.fieldList = fieldSet.mapIndexed { index, item ->
            if(isDataModify && item.parseString("name") == "conditions"){
                item.put("showTable",true)
            }
            FormFieldViewModel(FieldModel(item), true, index)
        }
        // Hides every field after an end splitter until the next splitter not named end, and marks
        // the most recent start splitter as openable once hidden fields follow it. Trace [A,
        // start, B, end, C]: A, start and B stay visible; the end splitter and C are hidden; at C
        // start.splitterOpenEnable becomes true.
        var splitterStart: FormFieldViewModel? = null
        var splitterEnd: Boolean = false
        for (fieldViewModel in this.fieldList) {
            if (fieldViewModel.fieldModel.xtype == FieldModel.FieldType.SPLITTER) {
                if (fieldViewModel.fieldModel.name == "start") {
                    splitterStart = fieldViewModel
                }
                splitterEnd = fieldViewModel.fieldModel.name == "end"
                fieldViewModel.isHiddenOfSplitter = splitterEnd
            } else {
                fieldViewModel.isHiddenOfSplitter = splitterEnd
                splitterStart?.splitterOpenEnable = splitterEnd
            }
        }
    }

    /**
     * Only SELECT_FIELD fields load options. A field can ask for both the cached dictionary and
     * the express company list; both callbacks then write selectCacheLinkageOptions, and the one
     * that returns last wins. Each callback re-applies the current value so the adapter row is
     * refreshed.
     */
    private fun initDataDict() {
        for (fieldViewModel in this.fieldList) {
            val fieldModel = fieldViewModel.fieldModel
            if (fieldModel.xtype != FieldModel.FieldType.SELECT_FIELD) {
                continue
            }

            if (fieldModel.isCacheClient) {
                val waitDialog = WaitDialog.showProgressDialog(this, "")
                CacheDataDictHelper.getCacheDataDict(fieldModel.dataDictId) { cacheDataDictModel: CacheDataDictModel? ->
                    waitDialog.dismiss()
                    // A null dictionary leaves the field's options and value untouched; only the
                    // wait dialog is dismissed.
                    if (cacheDataDictModel == null) { return@getCacheDataDict }
                    fieldViewModel.selectCacheLinkageOptions = cacheDataDictModel.optionList
                    setFieldValue(fieldViewModel, fieldViewModel.value)
                }
            }

            if (fieldModel.isExpressCompany) {
                val waitDialog = WaitDialog.showProgressDialog(this, "")
                CacheDataDictHelper.getExpressCompanyOptions { options: List<JSONObject> ->
                    waitDialog.dismiss()
                    if (options.isEmpty()) { return@getExpressCompanyOptions }
                    fieldViewModel.selectCacheLinkageOptions = options
                    setFieldValue(fieldViewModel, fieldViewModel.value)
                }
            }
        }
    }

    /**
     * Resets every field's value and linkage flag, then reads values from formValues by field
     * type. Because of the reset, calling this again after a reload re-evaluates all fields rather
     * than stacking old state.
     */
    private fun setFieldValues() {
        for (fieldViewModel in this.fieldList) {
            fieldViewModel.setFieldValue(null)
            fieldViewModel.isHiddenOfLinkage = false
            val fieldModel = fieldViewModel.fieldModel

            when (fieldModel.xtype) {
                FieldModel.FieldType.SELECT_LIST_FIELD, FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                    // For list selects only the part of the name before the first dot is used as
                    // the key, so a.b reads the object under a; an empty object leaves the value
                    // null.
                    val fieldName = fieldModel.name.split(".").first()
                    val value = this.formValues.parseJSONObject(fieldName)
                    if (value.length() > 0) {
                        fieldViewModel.setFieldValue(value)
                    }
                }
                FieldModel.FieldType.LOCATION_FIELD -> {
                    val location = this.formValues.parseString("location")
                    val latitude = this.formValues.parseDouble("latitude")
                    val longitude = this.formValues.parseDouble("longtitude")
                    // A location is set only when the text and both coordinates are non-zero; a
                    // point exactly on the equator or the prime meridian is treated as missing.
                    if (location.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                        fieldViewModel.setFieldValue(JSONObject().put("location", location).put("latitude", latitude).put("longitude", longitude))
                    }
                }
                FieldModel.FieldType.DETAIL_FIELD -> {
                    // Detail fields load asynchronously from the server, so their value appears
                    // later through setFieldValue rather than in this pass.
                    this.setFieldValueOfDetail(fieldViewModel)
                }
                else -> {
                    val value = this.formValues.parseAny(fieldModel.name)
                    fieldViewModel.setFieldValue(value)
                }
            }
        }

        // Applies linkage filters: when a filter's value string equals this field's value in
        // formValues, the field named in linkageField is hidden if mode is 1. Other modes do
        // nothing here. For example, a filter {value:"2", linkageField:"x", mode:1} hides x when
        // this field's value is "2".
        for (fieldViewModel in this.fieldList) {
            for (filter in fieldViewModel.fieldModel.fieldFilters) {
                val filterField = filter.parseString("linkageField")
                val filterMode = filter.parseInt("mode")
                if (filter.parseString("value") != this.formValues.parseString(fieldViewModel.fieldModel.name)) {
                    continue
                }
                val filterFieldViewModel = this.getFieldViewModel(filterField) ?: continue
                if (filterMode == 1) {
                    filterFieldViewModel.isHiddenOfLinkage = true
                }
            }
        }
        refreshListView()
    }

    /**
     * Shows only fields that are not hidden fields, not initially hidden and not hidden by a
     * splitter or linkage. The first call creates and binds the adapter; later calls just replace
     * its list.
     */
    internal fun refreshListView() {

        val fieldList = this.fieldList.filter { x -> x.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD && !x.fieldModel.initHidden && !x.isHiddenOfSplitter && !x.isHiddenOfLinkage }
        // The separator under an item is hidden when the next visible item is a splitter; for [A,
        // S, B], A.hideSplitLine becomes true and S's flag depends on B.
        for ((i, x) in fieldList.withIndex()) {
            if (i > 0) {
                fieldList[i - 1].hideSplitLine = x.fieldModel.xtype == FieldModel.FieldType.SPLITTER
            }
        }
        if (this.listAdapter == null) {
            this.listAdapter = FormListAdapter(this, R.layout.form_field_view, fieldList).apply {
                bindItemClick(fieldItemClickHandle)
                bindItemClickTitle(fieldItemClickTitleHandler)
                bindSplitterOpen(fieldSplitterOpenHandle)
                bindCall(fieldCallHandle)
                bindShowBigPicture(fieldShowBigPictureHandle)
            }
            listView?.adapter = this.listAdapter
        } else {
            this.listAdapter?.updateModelList(fieldList)
        }
    }
    // endregion

    // region Handler
    private val titleViewBackHandle = {
        onBackPressed()
    }

    private val titleViewQuickHandle = {
        this.perigonView?.visibility = View.VISIBLE
        loadPerigonItemsRecordNumber()
    }

    /**
     * Hides the soft keyboard before showing the operation panel, so the panel is not covered.
     */
    private val titleViewRightHandle = {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        this.operationView?.visibility = View.VISIBLE
    }


    /**
     * One handler object serves both header views' submit buttons, receiving the submit parameters
     * and URL.
     */
    private val auditViewSubmitAuditHandler: (parameters: Map<String, Any>, url: String) -> Unit = AuditSubmitHandler(this)

    /**
     * Opens the employee list for single selection; the chosen record returns under
     * REQUEST_CODE_EMPLOYEE_SELECT_RECORD and sets the node employee.
     */
    private val selectEmployee = {
        val parameters = mutableMapOf<String?, Any?>()
        parameters["isExcludeEmp"] = true
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_EMPLOYEE_SELECT_RECORD)
    }
    /**
     * Same employee list with SELECT_TYPE 2. Its result is handled in the MULTI_TEXT branch of
     * onActivityResult, which joins several records.
     */
    private val selectCSEmployee = {
        val parameters = mutableMapOf<String?, Any?>()
        parameters["isExcludeEmp"] = true
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 2)
        startActivityForResult(intent, REQUEST_CODE_FIELD_EDIT_SELECT_LIST_MULTI_TEXT)
    }


    /**
     * Clicks on other field types do nothing here.
     */
    private val fieldItemClickHandle: (fieldViewModel: FormFieldViewModel) -> Unit = { fieldViewModel ->
        when (fieldViewModel.fieldModel.xtype) {
            FieldModel.FieldType.TEXT_FIELD -> fieldEditOfTextField(fieldViewModel)
            FieldModel.FieldType.LOCATION_FIELD -> fieldEditOfLocationField(fieldViewModel)
            FieldModel.FieldType.DETAIL_FIELD -> fieldEditOfDetailField(fieldViewModel)
            else -> {}
        }
    }

    /**
     * Builds the target URL from the field's external link url and cfg, filled from formValues. An
     * empty result shows a not-configured hint instead of opening the web view.
     */
    private val fieldItemClickTitleHandler: (fieldViewModel: FormFieldViewModel) -> Unit = { fieldViewModel ->
        val cfgModel = fieldViewModel.fieldModel.externalLinkCfg.toJSONObject()
        val url = cfgModel.parseString("url")
        val cfg = cfgModel.parseString("cfg")
        val openURL = ParametersHelper.getURLOfURLAndCfg(url, cfg, this.formValues)
        if (openURL.isNotEmpty()) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("ENTER_URL", openURL)
            startActivity(intent)
        } else {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
        }
    }

    /**
     * Applies the clicked splitter's open state to the fields after the next end splitter that
     * follows it, stopping at the next start splitter. Trace [start@1, B@2, end@3, C@4, start@5]:
     * B is skipped, end sets the flag, C gets hidden = !splitterIsOpen, and index 5 stops the
     * loop. The end splitter itself is left unchanged.
     */
    private val fieldSplitterOpenHandle: (fieldViewModel: FormFieldViewModel) -> Unit = { fieldViewModel ->
        var readyCloseStart = false
        for (x in this.fieldList) {
            if (x.index < fieldViewModel.index) {
                continue
            }

            // The index > check keeps the clicked start splitter from stopping the loop on itself.
            if (x.fieldModel.xtype == FieldModel.FieldType.SPLITTER && x.fieldModel.name == "start" && x.index > fieldViewModel.index) {
                break
            }

            if (x.fieldModel.xtype == FieldModel.FieldType.SPLITTER && x.fieldModel.name == "end" && x.index > fieldViewModel.index) {
                readyCloseStart = true
                continue
            }

            if (readyCloseStart) {
                x.isHiddenOfSplitter = !fieldViewModel.splitterIsOpen
            }
        }

        refreshListView()
    }

    /**
     * Only phone and fixed-phone fields dial; other fields ignore the call button.
     */
    private val fieldCallHandle: (fieldViewModel: FormFieldViewModel) -> Unit = { fieldViewModel ->
        if (fieldViewModel.fieldModel.isPhone || fieldViewModel.fieldModel.isFixedPhone) {
            callTelephone(fieldViewModel)
        }
    }
    /**
     * Picture links whose suffix matches open in the in-page big picture view; any other link is
     * handed to the system as an ACTION_VIEW intent. infoViewShowBigPictureHandle below follows
     * the same rules.
     */
    private var fieldShowBigPictureHandle: (url: String) -> Unit = { url ->
        if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith("jpeg")) {
            this.showBigPictureView?.visibility = View.VISIBLE
            this.showBigPictureView?.setImage(url)
        } else {
            val uri = Uri.parse(url)
            if (uri != null) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
    }

    private val perigonViewSelectItemHandle: (perigonItemModel: PerigonItemModel) -> Unit = AuditPerigonSelectItemHandle(this)

    /**
     * Routes by operationId; claim and cancel-claim share a confirmation dialog, and the two
     * delegation ids share the employee picker. Unknown ids are ignored.
     */
    private val operationViewDidSelectItemHandle: (operationModel: OperationModel) -> Unit = { operationModel ->
        when (operationModel.operationId) {

            "update" -> this@AuditTaskActivity.operationUpdateMethod(operationModel)

            "completeTask" -> this@AuditTaskActivity.operationCompleteTaskMethod(operationModel)

            "claimTask",
            "cancleClaimTask" -> this@AuditTaskActivity.operationConfirmUpdateMethod(operationModel)

            "jointCheckupTask",
            "transferHandleTask" -> this@AuditTaskActivity.operationSelectRecordMethod(operationModel)

            "auditchart" -> this@AuditTaskActivity.operationAuditProcessChartMethod(operationModel)
            "lookObjectData" -> this@AuditTaskActivity.operationLookObjectDataMethod(operationModel)
            "editDataModify" -> this@AuditTaskActivity.operationEditDataModifyMethod(operationModel)

            else -> {}
        }
    }

    /**
     * The photo path is created and stored before the permission check, so a later capture result
     * always finds it. If permission is not yet granted, the camera does not start on this tap.
     */
    private val infoViewPhotographHandle = {
        val file = ExternalStorageHelper.createPhotoPath(this)
        this.photographFilePath = file

        if (PermissionHelper.checkPhotographPermission(this, 10013)) {
            val intent = PhotoHelper.goCamera(this, file)
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE_ACTION_IMAGE_CAPTURE)
            }
        }
    }
    /**
     * The position argument is unused. Multiple selection is allowed, so results can come back as
     * clipData or as a single data Uri.
     */
    private val infoViewSelectPhotoHandle: (position: Int) -> Unit = { position ->
        if (PermissionHelper.checkReadAndWriteStoragePermission(this, 10014)) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(intent, REQUEST_CODE_ALBUM_MULTI_SELECT)
        }
    }
    private val infoViewShowBigPictureHandle: (url: String) -> Unit = { url ->
        if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith("jpeg")) {
            this.showBigPictureView?.visibility = View.VISIBLE
            this.showBigPictureView?.setImage(url)
        } else {
            val uri = Uri.parse(url)
            if (uri != null) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
    }
    // endregion

    // region Business Methods
    override fun onBackPressed() {
        // Returns the reloaded record only if loadFormValues succeeded at least once; otherwise it
        // behaves as a normal back press with no result set.
        if (this.isUpdatedFormValues) {
            val intent = Intent()
            intent.putExtra("RECORD_DATA", this.formValues.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any cancelled or failed result is dropped before the request code is checked.
        if (resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_CODE_EMPLOYEE_SELECT_RECORD -> {
                val record = data?.getStringExtra("RECORD_DATA")?.toJSONObject()
                if (record != null) {
                    this@AuditTaskActivity.auditViewGG?.setNodeEmployee(
                        record.parseString("id"),
                        record.parseString("name"))

                }

            }
            // Returning from the edit form reloads the record from the server instead of trusting
            // the returned data.
            REQUEST_CODE_UPDATE_FORM_VALUES -> {
                this.loadFormValues()
            }

            REQUEST_CODE_OPERATION_SELECT_RECORD -> {
                val operation = this.currentOperation
                if (operation != null) {
                    // jointCheckupTask comes back with a JSON array of employees under FIELD_VALUE
                    // and goes on to the comment overlay. Other operations come back with a single
                    // RECORD_DATA object and are posted at once.
                    if (operation.operationId == "jointCheckupTask") {
                        val fieldValue = data?.getStringExtra("FIELD_VALUE")?.toJSONArray()?.toJSONList()
                        if (fieldValue != null && fieldValue.isNotEmpty()) {
                            operationSelectedRecordMethod1(operation, fieldValue)
                        }
                    } else {
                        val record = data?.getStringExtra("RECORD_DATA")?.toJSONObject()
                        if (record != null) {
                            operationSelectedRecordMethod(operation, record)
                        }
                    }
                }
            }


            // Joins the picked employees as ids in brackets and names with commas: records {id 7,
            // name Ann} and {id 9, name Bo} give "[7],[9]" and "Ann,Bo". An empty or missing array
            // sets both to empty strings.
            REQUEST_CODE_FIELD_EDIT_SELECT_LIST_MULTI_TEXT -> {
                val fieldValue = data?.getStringExtra("FIELD_VALUE")?.toJSONArray()?.toJSONList() ?: listOf()
                var fieldValueStr = ""
                var fieldShowValueStr = ""
                for (x in fieldValue) {
                    if (fieldValueStr != "") {
                        fieldValueStr += ","
                        fieldShowValueStr += ","
                    }
                    fieldShowValueStr += x.parseString("name")
                    fieldValueStr += "[${x.parseString("id")}]"
                }
                this@AuditTaskActivity.auditViewGG?.setNodeEmployee(fieldValueStr,fieldShowValueStr)
                print(fieldValueStr)
                print(fieldShowValueStr)
            }

            // The camera writes to the file prepared in infoViewPhotographHandle; its path is
            // wrapped as a localPath JSON object for the audit view.
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                val path = this.photographFilePath?.absolutePath
                if (!path.isNullOrEmpty()) {
                    this.auditViewGG?.addFiles(listOf("{\"localPath\":\"$path\"}".toJSONObject()))
                }
            }

            // Each picked image is copied by PhotoHelper.saveImage, and images that cannot be
            // saved are skipped. A single pick without clipData falls back to data.data.
            REQUEST_CODE_ALBUM_MULTI_SELECT -> {
                if (data != null && data.clipData != null) {
                    val files = mutableListOf<JSONObject>()
                    for (i in 0 until (data.clipData?.itemCount ?: 0)) {
                        val uri = data.clipData?.getItemAt(i)?.uri
                        if (uri != null) {
                            val path = PhotoHelper.saveImage(this, uri)
                            if (path != null) {
                                files.add("{\"localPath\":\"$path\"}".toJSONObject())
                            }
                        }
                    }
                    print(files)
                    this.auditViewGG?.addFiles(files)
                    print(files)
                } else if (data != null) { // 单图
                    val uri = data.data
                    if (uri != null) {
                        val path = PhotoHelper.saveImage(this, uri)
                        if (path != null) {
                            this.auditViewGG?.addFiles(listOf("{\"localPath\":\"$path\"}".toJSONObject()))
                        }
                    }
                }
            }
            // Handles a single picked image Uri in the same way as the single-image case above.
            1002 -> { // 单图
                if (data != null) {
                    val uri = data.data
                    if (uri != null) {
                        val path = PhotoHelper.saveImage(this, uri)
                        if (path != null) {
                            this.auditViewGG?.addFiles(listOf("{\"localPath\":\"$path\"}".toJSONObject()))
                        }
                    }
                }
            }

        }
    }

    /**
     * Fetches the audit conditions for this task and passes the whole response to the audit view.
     * On failure it shows the server message; in question mode the result is discarded because
     * auditViewGG is null.
     */
    private fun loadAuditCondition() {
        val url = UrlHelper.myTaskWFFetchAuditConditionUrl
        val parameters: MutableMap<String, Any> = mutableMapOf()
        parameters["taskId"] = this.myTaskWFTaskId
        // The server expects the underscore form of the module id here, while moduleId keeps the
        // form received from the Intent.
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(this.moduleId)
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isOk: Boolean, response: JSONObject ->
            waitDialog.dismiss()

            if (!isOk) {
                Global.showMessage(response.parseString("msg"))
                return@requestOfBgThreadPost
            }
            this.auditViewGG?.setAuditConditions(response)
        }
    }

    /**
     * Reloads the record by its id and re-fills every field. Without an id nothing happens, and on
     * failure the old values and the isUpdatedFormValues flag stay as they were.
     */
    private fun loadFormValues() {
        if (!this.formValues.has("id")) {
            return
        }
        val objectId = this.formValues.parseString("id")

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        StoreHelper.loadDataById(this.moduleId, objectId) { isOk: Boolean, response: JSONObject ->
            waitDialog.dismiss()

            if (!isOk) {
                return@loadDataById
            }
            this.formValues = response
            this.setFieldValues()

            this.isUpdatedFormValues = true
        }
    }

    /**
     * Fires one count request per related-records item and refreshes the panel once the last
     * response arrives. With 3 items requestCount goes 3 to 0 and only the third callback
     * dismisses the dialog. Failed responses also count down, so the dialog still closes.
     */
    private fun loadPerigonItemsRecordNumber() {
        if (this.perigonItemList.isEmpty()) {
            return
        }
        var requestCount = this.perigonItemList.size
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        for (x in this.perigonItemList) {
            // Items without their own recordsUrl use the module's default record URL.
            var url = if (x.recordsUrl.isEmpty()) { UrlHelper.getRecordUrl(x.moduleId) } else { UrlHelper.getNormalUrl(x.recordsUrl) }
            val parameters = mutableMapOf<String, Any?>()
                .apply { x.parseExtraParameters(this@AuditTaskActivity.formValues).forEach { (key, value) -> this[key] = value } }
            parameters["mainModuleId"] = this.moduleId
            parameters["module_id"] = x.moduleId
            parameters["moduleId"] = x.moduleId
            parameters["getTotalCount"] = true
            if (x.rule.isNotEmpty()) {
                parameters["searchCondition"] = x.rule
            }
            HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isOk: Boolean, response: JSONObject ->
                x.recordNumber = response.parseInt("total")
                requestCount--
                if (requestCount == 0) {
                    waitDialog.dismiss()
                    this@AuditTaskActivity.perigonView?.setModelList(this@AuditTaskActivity.perigonItemList)
                }
            }
        }
    }

    /**
     * Sets the value and pushes the single changed model to the adapter; before the adapter exists
     * only the model is updated.
     */
    private fun setFieldValue(fieldViewModel: FormFieldViewModel, fieldValue: Any?) {
        fieldViewModel.setFieldValue(fieldValue)
        this.listAdapter?.updateModel(fieldViewModel)
    }

    /**
     * Loads the detail rows of a detail field: it needs the record id and the detail module id,
     * otherwise it returns leaving the value null. The record id is sent as object_id, or under
     * relatedFieldName when one is configured. The data array of the response becomes the field
     * value.
     */
    private fun setFieldValueOfDetail(fieldViewModel: FormFieldViewModel) {
        val objectId = this.formValues.parseString("id")
        if (objectId.isEmpty()) {
            return
        }
        if (fieldViewModel.fieldModel.moduleId.isEmpty()) {
            return
        }
        val url = UrlHelper.getRecordUrl(fieldViewModel.fieldModel.moduleId)
        val parameters = mutableMapOf<String, Any>()
        parameters["module_id"] = fieldViewModel.fieldModel.moduleId
        parameters["moduleId"] = fieldViewModel.fieldModel.moduleId
        parameters["isPaging"] = false
        parameters["isExcludeEmp"] = true

        val mainModuleId = this.viewModel?.moduleId ?: ""
        parameters["main_module_id"] = mainModuleId
        if (fieldViewModel.fieldModel.relatedFieldName.isEmpty()) {
            parameters["object_id"] = objectId
        } else {
            parameters[fieldViewModel.fieldModel.relatedFieldName] = objectId
        }


        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isOk: Boolean, response: JSONObject ->
            waitDialog.dismiss()
            if (!isOk) {
                return@requestOfBgThreadPost
            }
            val records = response.parseJSONArray("data")
            this.setFieldValue(fieldViewModel, records)
        }
    }

    /**
     * Field names are unique keys here; if two fields share a name, the later one in fieldList
     * wins.
     */
    private fun getFieldViewModel(fieldName: String): FormFieldViewModel? {
        if (this.fieldMap.isEmpty()) {
            for (x in this.fieldList) {
                this.fieldMap[x.fieldModel.name] = x
            }
        }
        return this.fieldMap[fieldName]
    }

    /**
     * For a courier-number field linked to an express company field, opens the logistics view with
     * both values. If the linked field or either value is missing, the click does nothing.
     */
    private fun fieldEditOfTextField(fieldViewModel: FormFieldViewModel) {
        if (fieldViewModel.fieldModel.isCourierNumber && fieldViewModel.fieldModel.expressCompanyField.isNotEmpty() && fieldViewModel.value != null) {
            val expressFieldViewModel = this.getFieldViewModel(fieldViewModel.fieldModel.expressCompanyField) ?: return

            val code = expressFieldViewModel.value ?: return
            val courierNumber = fieldViewModel.value ?: return
            val parameters = mutableMapOf<String?, Any?>()
            parameters["courierNumber"] = courierNumber
            parameters["expressCompanyCode"] = code

            val intent = Intent(this, SeeLogisticsActivity::class.java)
            intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
            startActivity(intent)
        }
    }

    /**
     * Opens the location in the field editor; the editor is started without a result, so changes
     * made there do not come back to this screen.
     */
    private fun fieldEditOfLocationField(fieldViewModel: FormFieldViewModel) {
        val intent = Intent(this, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", fieldViewModel.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", fieldViewModel.value?.toString())
        intent.putExtra("READONLY", fieldViewModel.readOnly)
        startActivity(intent)
    }

    /**
     * Checks that the detail field's module and view exist, loading the module definition first,
     * before opening the field editor. Each missing piece shows its own hint.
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

        ModuleHelper.getModule(this, fieldViewModel.fieldModel.moduleId) { module: ModuleModel? ->
            if (module == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            val viewModel = module.getViewModel(fieldViewModel.fieldModel.viewId)
            if (viewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            val intent = Intent(this, FieldEditActivity::class.java)
            intent.putExtra("FIELD_MODEL", fieldViewModel.fieldModel.fieldJson.toString())
            intent.putExtra("FIELD_VALUE", fieldViewModel.value?.toString())
            intent.putExtra("READONLY", fieldViewModel.readOnly)
            startActivity(intent)
        }
    }

    /**
     * Validates the number first, then requires the call permission. If virtual numbers are
     * enabled both for the account and for the field, it asks the server for a relay number and
     * dials that; otherwise it dials the number directly. The relay number is dialled only when
     * optType is 1 and it passes the phone pattern.
     */
    private fun callTelephone(model: FormFieldViewModel) {
        val phoneNumber = model.value?.toString() ?: ""
        if (phoneNumber.isEmpty() || !PatternMatchHelper.matchPhoneNumber(phoneNumber)) {
            Global.showMessage(LanguagesHelper.hintPhoneNumberFormatError)
            return
        }

        // If permission is missing the call is dropped; the user has to tap again after granting
        // it.
        if (!PermissionHelper.checkCallPhonePermission(this, 0)) {
            return
        }
        if (LoginHelper.accountModel.enableVirtualNumber && model.fieldModel.enableVirtualNumber) {
            val url = UrlHelper.getVirtualNumberUrl
            var param: MutableMap<String, Any?> = HashMap()
            param["telB"] = phoneNumber

            val waitDialog = WaitDialog.showProgressDialog(this, "")
            HttpRequestHelper.requestOfBgThreadPost(url, param) { isOk, response ->
                waitDialog.dismiss()
                if(!isOk || !JSONHelper.parseBoolean(response, "success")) {
                    val msg = JSONHelper.parseString(response, "msg")
                    Global.showMessage(if (msg.isEmpty()) LanguagesHelper.hintFailedToGetVirtualTrumpet else msg)
                    return@requestOfBgThreadPost
                }
                val virtualTelephoneNumber = JSONHelper.parseString(response, "telX")
                if(JSONHelper.parseInt(response, "optType") == 1 && PatternMatchHelper.matchPhoneNumber(virtualTelephoneNumber)){
                    val intentPhone = Intent(Intent.ACTION_CALL, Uri.parse("tel:$virtualTelephoneNumber"))
                    startActivity(intentPhone)
                }
            }
        } else {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
            startActivity(intent)
        }


    }

    /**
     * Picks the edit view id in order of precedence: small-hump module id plus medit; then the
     * operation's viewViewId when non-empty; if enableMobile is set, viewViewId even if empty;
     * otherwise, for complete, the mcomplete view; finally any non-empty row edit id computed from
     * formValues. The view must exist in the module when a module is loaded.
     */
    private fun operationUpdateMethod(operation: OperationModel) {
        var viewId = "${ModuleHelper.getSmallHumpModuleId(this.moduleId)}medit"
        if (operation.viewViewId.isNullOrEmpty().not()) {
            viewId = operation.viewViewId
        }
        if (operation.enableMobile) {
            viewId = operation.viewViewId
        } else if (operation.operationId == "complete") {
            viewId = "${ModuleHelper.getSmallHumpModuleId(this.moduleId)}mcomplete"
        }
        val rowEditViewId = operation.calculateRowEditViewId(this.formValues)
        if (!rowEditViewId.isNullOrEmpty()) {
            viewId = rowEditViewId
        }
        if (viewId.isNotEmpty() && (this.moduleModel == null || this.moduleModel?.containsView(viewId) == true)) {
            // An explicit submitUrl wins; complete falls back to the module's complete URL;
            // otherwise an empty URL is passed on to the form.
            val submitUrl = if (operation.submitUrl.isNotEmpty()) {
                UrlHelper.getNormalUrl(operation.submitUrl)
            } else if (operation.operationId == "complete") {
                UrlHelper.completeUrl(this.moduleId)
            } else {
                ""
            }
            val parameters: MutableMap<String?, Any?> = mutableMapOf()
            parameters["auditUpdateFlag"] = true

            // MANY operations send the record id as a one-element JSON array string, such as
            // ["42"], with operation type 4. Other operations use type 2 and add isReAudit when
            // the id ends with re-audit, in any letter case.
            val operationType = when (operation.optRecordType) {
                OperationModel.OperationRecordType.MANY -> {
                    parameters["ids"] = "[\"" + this.formValues.parseString("id") + "\"]"
                    4
                }
                else -> {
                    if(operation.operationId.lowercase().endsWith("re-audit")) {
                        parameters["isReAudit"] = true
                    }
                    2
                }
            }

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", this.moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", this.formValues.toString())
            intent.putExtra("ENTER_URL", submitUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", operationType)
            intent.putExtra("ENTER_MENU_TEXT", this.enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)

            // The result comes back as REQUEST_CODE_UPDATE_FORM_VALUES, which triggers
            // loadFormValues.
            startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        } else {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
        }
    }

    private fun operationConfirmUpdateMethod(operation: OperationModel) {
        // Uses the operation's own confirm text when set, otherwise a generic message built from
        // the operation text.
        val msg = if (operation.confirmText.isEmpty()) LanguagesHelper.remindCustomConfirmMessage(operation.text) else operation.confirmText
        val alertDialog = AlertDialog(this)
            .builder()
            .setTitle(LanguagesHelper.remindRemind)
            .setMsg(msg)
        alertDialog.setNegativeButton(LanguagesHelper.remindCancel, AuditSubmitCancelListener())
        alertDialog.setPositiveButton(LanguagesHelper.remindConfirm, AuditConfirmUpdateClickListener(this, operation))
        alertDialog.show()
    }

    /**
     * Loads the my_task_wf module definition first; the callback carries the wait dialog together
     * with the view id and operation it needs afterwards.
     */
    private fun operationCompleteTaskMethod(operation: OperationModel) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(
            this, "my_task_wf",
            AuditCompleteTaskCallback(this, waitDialog, "my_task_wf", "myTaskWFMCompleteTask", operation))
    }

    /**
     * Stores the operation before starting the picker, because onActivityResult reads
     * currentOperation to continue. jointCheckupTask opens the picker with SELECT_TYPE 2 and all
     * others with 1, which decides whether a list or a single record comes back.
     */
    private fun operationSelectRecordMethod(operation: OperationModel) {
        this.currentOperation = operation
        val parameters: MutableMap<String?, Any?> = mutableMapOf()
        if (operation.operationId == "allocate") {
            parameters["isServiceMan"] = true
        } else if (operation.operationId == "jointCheckupTask" || operation.operationId == "transferHandleTask") {
            parameters["isExcludeEmp"] = true
        }

        val type = when (operation.operationId) {
            "jointCheckupTask" -> 2
            "transferHandleTask" -> 1
            else -> 1
        }

        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", type)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    private fun operationLookObjectDataMethod(operation: OperationModel) {
        // The module of the underlying object comes from the dotted key module.moduleId of the
        // record; without it the operation stops with a hint.
        val objectModuleId = this.formValues.parseString("module.moduleId")
        if (objectModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, objectModuleId, AuditLookObjectDataCallback(this, waitDialog, objectModuleId))
    }

    /**
     * Reads the dataModifyMAdd field set from the current module (empty if the view is absent)
     * before loading the object's module; both are passed to the callback.
     */
    private fun operationEditDataModifyMethod(operation: OperationModel) {
        val fieldList = this.moduleModel?.getViewModel("dataModifyMAdd")?.fieldSet ?: listOf()
        val objectModuleId = this.formValues.parseString("module.moduleId")
        if (objectModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, objectModuleId, AuditEditDataModifyCallback(this, waitDialog, objectModuleId, fieldList, operation))
    }

    /**
     * Asks for the process instance of this record and opens the chart screen with the raw
     * response; a failed request or a false success flag shows a hint.
     */
    private fun operationAuditProcessChartMethod(operationModel: OperationModel) {
        val url = UrlHelper.myTaskWFSearchProcessInstanceInfo
        val parameters: MutableMap<String, Any?> = mutableMapOf()
        parameters["id"] = this.formValues.parseString("id")
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(this.moduleId)
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isOk: Boolean, response: JSONObject ->
            waitDialog.dismiss()

            if (!isOk || !response.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintFailedToGetAuditParam)
                return@requestOfBgThreadPost
            }
            val intent = Intent(this, ShowAuditProcessActivity::class.java)
            intent.putExtra("PROCESS_DATA", response.toString())
            startActivity(intent)

        }
    }

    /**
     * Joins the selected employee ids as "[a],[b]", stages them with the task id and a fixed audit
     * result in currentParams, and opens the comment overlay. Nothing is sent until huishen runs.
     */
    private fun operationSelectedRecordMethod1(operation: OperationModel, records: List<JSONObject>) {
        val url = UrlHelper.myTaskWFDelegateTasksUrl
        var value = ""
        for (x in records) {
            if (value.isNotEmpty()) {
                value += ","
            }
            value += "[${x.parseString("id")}]"
        }
        val parameters: MutableMap<String, Any?> = mutableMapOf()
        parameters["taskId"] = this.myTaskWFTaskId
        parameters["delegateEmployee"] = value
        parameters["audit_result_"] = "fixedAuditResult_协办"
        currentParams = parameters
        this.inputReasonView?.visibility=View.VISIBLE

    }

    /**
     * Chooses the endpoint by operationId and does nothing for ids without one. On success it
     * finishes with RESULT_OK; on failure it shows the server message or a generic failure text.
     */
    private fun operationSelectedRecordMethod(operation: OperationModel, record: JSONObject) {
        val url = when (operation.operationId) {
            "transfer" -> {
                UrlHelper.transferUrl(this.moduleId)
            }
            "allocate" -> {
                UrlHelper.allocateUrl(this.moduleId)
            }
            "jointCheckupTask",
            "transferHandleTask" -> {
                UrlHelper.myTaskWFDelegateTasksUrl
            }


            else -> ""
        }

        if (url.isEmpty()) {
            return
        }

        val parameters: MutableMap<String, Any?> = mutableMapOf()

        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(this.moduleId)
        if (this.enterMenuText.isNotEmpty()) {
            parameters["menuText"] = this.enterMenuText
        }
        parameters["operationId"] = operation.id

        if (operation.operationId == "transfer") {
            // For dept_customer a transfer sends the record id wrapped in brackets as customers
            // and the selected id as deptId; other modules send id and owner.
            if (this.moduleId == "dept_customer") {
                parameters["customers"] = "[" + this.formValues.parseString("id") + "]"
                parameters["deptId"] = record.parseString("id")
            } else {
                parameters["id"] = this.formValues.parseString("id")
                parameters["owner"] = record.parseString("id")
            }
        } else if (operation.operationId == "allocate") {
            parameters["id"] = this.formValues.parseString("id")
            parameters["owner"] = record.parseString("id")
        } else if (operation.operationId == "jointCheckupTask" || operation.operationId == "transferHandleTask") {
            parameters["taskIds"] = "[" + this.myTaskWFTaskId + "]"
            parameters["delegateEmployee"] = record.parseString("id")
            // The type code sent here maps jointCheckupTask to 1 and transferHandleTask to 2, the
            // reverse of the SELECT_TYPE values used when opening the picker.
            val type = when (operation.operationId) {
                "jointCheckupTask" -> 1
                "transferHandleTask" -> 2
                else -> 0
            }
            parameters["type"] = type
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isOk: Boolean, response: JSONObject ->
            waitDialog.dismiss()

            if (isOk && response.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                val msg = response.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }
    // endregion

    companion object {
        /**
         * Intent extra keys read by initEnterData; callers must use these exact strings.
         */
        const val INTENT_EXTRA_ISQUESTION = "IS_QUESTION"
        const val INTENT_EXTRA_QUESTION_STRING = "QUESTION_STRING"
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        const val INTENT_EXTRA_MY_TASK_WF_TASK_TYPE = "MY_TASK_WF_TASK_TYPE"
        const val INTENT_EXTRA_MY_TASK_WF_TASK_ID = "MY_TASK_WF_TASK_ID"
        const val INTENT_EXTRA_MY_TASK_WF_ALLOW_MODIFY = "MY_TASK_WF_ALLOW_MODIFY"
        const val INTENT_EXTRA_MY_TASK_WF_ALLOW_Ban = "MY_TASK_WF_ALLOW_Ban"
        const val INTENT_EXTRA_FORM_VALUES = "FORM_VALUES"
        const val OBJECT_ID = "object_id"
        const val TICKET = "ticket"


        const val FROM_MISTRESS = "GG"


        /**
         * Request codes for startActivityForResult, matched in onActivityResult; they must stay
         * distinct from each other and from the literal 1002 branch there.
         */
        const val REQUEST_CODE_EMPLOYEE_SELECT_RECORD: Int = 2009

        const val REQUEST_CODE_OPERATION_SELECT_RECORD = 2008
        const val REQUEST_CODE_FIELD_EDIT_SELECT_LIST_MULTI_TEXT = 2005


        const val REQUEST_CODE_UPDATE_FORM_VALUES = 2007
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 1001
        const val REQUEST_CODE_ALBUM_MULTI_SELECT: Int = 1005


    }
}
