package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.ProvenceCityHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.CustomSignatureView
import io.realm.Realm
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import org.json.JSONArray
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {
    enum class FormMode {
        Add, Edit, Detail
    }

    /**
     * Created on first use so the dialog gets this activity as its context.
     */
    private val fieldPickerDialog: FieldPickerDialog by lazy {
        FieldPickerDialog(this)
    }

    var formMode: FormMode? = null
        private set
    private val libName = "wxbHandler"
    private var moduleModel: ModuleModel? = null
    private var viewModel: ViewModel? = null
    private var rawData: JSONObject? = null
    private val formViewModel = FormViewModel()
    private var uniData: JSONObject? = null
    private var linearLayoutRef: HashSet<LinearLayout> = HashSet()
    lateinit var dataSourceOfPicture: ArrayList<JSONObject>
    var statusFieldPrepare = false
    var location: String? = null
    var writeCount = 0
    var needDisableFileds = false
    private var hasLoadData = false

    /**
     * Reads currentEditField when a date is chosen, not when the picker opened, and does nothing
     * if it is null by then.
     */
    private val datePickerViewSelectedDateHandle: (Date) -> Unit = { date ->
        val field = this.currentEditField
        if (field != null) {
            setFieldValue(field, date)
        }
    }
    var currentEditField: FormFieldViewModel? = null
    var currentEditJson: JSONObject? = null

    var currentRealm: Realm? = null
    private var showDetailRef: ShowDetailRef? = null
    private var signatureView: CustomSignatureView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already true while the activity is created.
        isInFormMode = true
        super.onCreate(savedInstanceState)
        startingOnCreate()
        this.needDisableFileds = false
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the static reference points at the form in front.
        instance = this
        isInFormMode = true
        // Cleared on every resume, so any pending detail reference from before a pause is dropped.
        this.showDetailRef = null
    }

    private fun startingOnCreate() {
        isInFormMode = true
        val viewId = this.intent.getStringExtra("VIEW_ID")
        val sourceModuleModel = this.intent.getParcelableExtra<ModuleModel>("MODULE_MODEL")
        val serializedRawData = intent.getStringExtra("RAW_DATA")
        val from = this.intent.getStringExtra("FROM")
        // Defaults to true, so RAW_DATA replaces rawData unless the caller passes false.
        val isIsDetailRef = this.intent.getBooleanExtra("IS_DETAIL_REF", true)
        if (from != null) {
            this.statusFieldPrepare = false
        }

        this.location = null
        if (moduleModel == null) {
            return
        }

        this.viewModel = viewModel?.preparedForForm(sourceModuleModel)
        rawData ?: return
        // Realm is opened only on the first load; onDestroy resets hasLoadData.
        if (!this.hasLoadData) {
            this.currentRealm = Realm.getDefaultInstance()
        }
        if (!isIsDetailRef) {
            this.statusFieldPrepare = true
        }

        if (serializedRawData != null && isIsDetailRef) {
            rawData = JSONObject(serializedRawData)
        }

        this.hasLoadData = true
        var subModel: ModuleModel? = null
        if (from != null && from == "DetailRef") {
            this.statusFieldPrepare = true
            this.needDisableFileds = intent.getBooleanExtra("DISABLE_FOR_DETAIL_REF", false)
            // The sub-module is looked up only when fields are disabled; otherwise a null
            // sub-model is passed.
            if (this.needDisableFileds) {
                val subModelId = this.rawData?.parseString(ModuleModel.Keys.FORM_VALID_MODULE_ID)
                subModel = moduleModel?.getSubModule(subModelId ?: "")
            }

            // Building uniData reads realmModel, which may open another Realm instance.
            uniData = FormHelper.createUniDataForAddForm(subModel, rawData, realmModel)
            this.logInformationOfActivityStart()
            return
        }

        if (statusFieldPrepare) {
            this.logInformationOfActivityStart()
            return
        }
        if (formMode != FormMode.Add && formMode != FormMode.Edit) {
            this.logInformationOfActivityStart()
            return
        }
        this.logInformationOfActivityStart()

    }


    private val realmModel: RealmModel?
        get() {
            val id = this.rawData?.parseInt(ModuleModel.Keys.REALM_ID)
            // A missing or non-positive REALM_ID means there is no stored record, so null is
            // returned without opening Realm.
            if (id == null || id <= 0) {
                return null
            }

            // Each read opens a default Realm instance and stores it in currentRealm.
            this.currentRealm = Realm.getDefaultInstance()
            val realmModel = this.currentRealm?.where(RealmModel::class.java)?.equalTo("id", id)?.findFirst() ?: return null
            // copyFromRealm returns an unmanaged copy, so the result stays readable after
            // currentRealm is closed.
            return this.currentRealm?.copyFromRealm(realmModel)
        }


    private val showJSMessageTriggerTimer: Timer by lazy {
        Timer()
    }

    var isPrePareForLibs = false

    var attachmentsDataOfNew: JSONArray? = null
        get() {
            return null
        }
        set(value) {
            field = value
        }


    override fun onResume(path: String) {

    }

    override fun onPause(path: String?) {

    }

    override fun onStop(path: String?) {

    }

    override fun onDestroy(path: String?) {
        isInFormMode = false
    }

    override fun onDestroy() {
        super.onDestroy()
        isInFormMode = false
        // Closes only the instance last stored in currentRealm.
        this.currentRealm?.close()
        // Reset so a new creation opens Realm again.
        hasLoadData = false
        safeSetTimer(200) {
            System.gc()
        }

        // Cleared so the static reference does not outlive the activity.
        instance = null
        Global.clearCacheImages()
    }

    private fun logInformationOfActivityStart() {
        // Throws IllegalArgumentException unless the mode is Add or Edit, and
        // IllegalStateException if rawData, moduleModel, viewModel or uniData is null.
        require(formMode === FormMode.Add || formMode === FormMode.Edit)

        requireNotNull(rawData)
        requireNotNull(moduleModel)
        requireNotNull(viewModel)
        requireNotNull(uniData)
    }

    private fun showActionSheetDialog(fieldViewModel: FormFieldViewModel,
                                      optionList: List<JSONObject>) {
        val actionSheetDialog = ActionSheetDialog2(this)
        for (option in optionList) {
            actionSheetDialog.addAction(option.parseString("text")) {
                setFieldValue(fieldViewModel, option.parseString("value"))
            }
        }
        actionSheetDialog.addCancle("取消")
        actionSheetDialog.show()
    }

    private fun fieldEditOfToggleField() {
        val field = this.currentEditField ?: return
        // Read-only toggles ignore the tap without any message.
        if (field.readOnly) {
            return
        }
        val actionSheetDialog = ActionSheetDialog2(this)
        actionSheetDialog.addAction(LanguagesHelper.otherTrue) {
            setFieldValue(field, true)
        }
        actionSheetDialog.addAction(LanguagesHelper.otherFalse) {
            setFieldValue(field, false)
        }
        actionSheetDialog.show()
    }

    private fun fieldEditOfMultiSelectField() {
        val safeViewModel = this.currentEditField ?: return
        if (safeViewModel.readOnly) {
            return
        }
        val intent = Intent(this, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", safeViewModel.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", safeViewModel.value?.toString())
        startActivityForResult(intent, 2001)
    }

    private fun fieldEditOfLocationField() {
        val safeViewModel = this.currentEditField ?: return

        val extent = Intent(this, FieldEditActivity::class.java)
        extent.putExtra("FIELD_MODEL", safeViewModel.fieldModel.fieldJson.toString())
        extent.putExtra("FIELD_VALUE", safeViewModel.value?.toString())
        // Unlike the other editors, a read-only location field is still opened, with READONLY
        // passed so the editor can block changes.
        extent.putExtra("READONLY", safeViewModel.readOnly)
        startActivityForResult(extent, 2002)
    }

    private fun fieldEditOfProvinceCityField() {
        val model = this.currentEditField ?: return
        if (model.readOnly) {
            return
        }
        val cityList = ArrayList<String>()
        // A city field, or storeKind "3", lists the cities held on the field model and needs a
        // province chosen first; any other field lists all provinces.
        if (model.fieldModel.name == "city" || model.fieldModel.storeKind == "3") {
            if (model.cityList.isEmpty()) {
                Global.showMessage(LanguagesHelper.hintPleaseSelectProvinceFirst)
                return
            }
            for (item in model.cityList) {
                cityList.add(item)
            }
        } else {
            for (item in ProvenceCityHelper.getProvinceList()) {
                cityList.add(item)
            }
        }
        val extent = Intent(this, FieldEditActivity::class.java)
        extent.putExtra("FIELD_MODEL", model.fieldModel.fieldJson.toString())
        extent.putStringArrayListExtra("AREA_LIST", cityList)
        // Request code 2001 is shared with the multi-select editor.
        startActivityForResult(extent, 2001)
    }

    private fun fieldEditOfDetailField() {
        val FieldViewModel = this.currentEditField ?: return
        if (FieldViewModel.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        if (FieldViewModel.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // The module and view are checked again on the loaded module, since configured ids may not
        // resolve.
        ModuleHelper.getModule(applicationContext, FieldViewModel.fieldModel.moduleId) { model ->
            if (model == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            if (model.getViewModel(FieldViewModel.fieldModel.viewId) == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            var disableDetailAdd = false
            // 输入前置字段
            var requireValueField: FormFieldViewModel? = null
            // Read-only fields also open the detail editor, but with adding disabled.
            if (FieldViewModel.disableDetailAdd || FieldViewModel.readOnly) {
                disableDetailAdd = true
            }

            val realTimeData = this.getRealTimeFormValues()
            if (FieldViewModel.fieldModel.preFields.isNotEmpty()) {
                for ((key, value) in FieldHelper.parseParamName(FieldViewModel.fieldModel.preFields,
                        realTimeData)?.parameters ?: mapOf()) {
                    if (value.toString().isEmpty()) {
                        // Takes the first pre-field whose value is empty and that matches a form
                        // field; empty keys with no matching field are skipped.
                        requireValueField = this.containsCorrespondField(key) ?: continue
                        break
                    }
                }
            }
            // A missing pre-field only disables adding and shows a hint; the detail editor still
            // opens.
            if (requireValueField != null) {
                disableDetailAdd = true
                Global.showMessage(LanguagesHelper.hintPleaseInputFieldFirst(requireValueField.fieldModel.label))
            }

            val intent = Intent(this, FieldEditActivity::class.java)
            intent.putExtra("FIELD_MODEL", FieldViewModel.fieldModel.fieldJson.toString())
            intent.putExtra("FIELD_VALUE", FieldViewModel.value?.toString())
            intent.putExtra("READONLY", FieldViewModel.readOnly)
            intent.putExtra("SUPER_FORM_VALUES", realTimeData.toString())
            intent.putExtra("DISABLE_DETAIL_ADD", disableDetailAdd)
            startActivityForResult(intent, 2003)
        }
    }

    override fun onPrinterServiceConnected(controller: BasePrinter) {

    }

    override fun onPrinterServiceDisconnected() {

    }


    private fun initTimePicker() {
        val FieldViewModel = this.currentEditField ?: return
        // 依次为年、月、日、时、分、秒是否显示
        var type = booleanArrayOf(true, true, true, true, true, true)
        val format = FieldViewModel.fieldModel.dateFormat
        when (format) {
        // 显示年月日时分
            "Y-m-d H:i", "m,d,Y H:i" -> type = booleanArrayOf(true, true, true, true, true, false)
            "Y-m", "m,Y" -> type = booleanArrayOf(true, true, false, false, false, false)

            "Y-m-d", "m,d,Y" -> type = booleanArrayOf(true, true, true, false, false, false)

            "Y-m-d H:i:s", "m,d,Y H:i:s" -> System.out.print("gg")
        }
        // Runs after the format check, so a YEARMONTH or YEAR field type overrides whatever
        // columns the date format chose.
        when (FieldViewModel.fieldModel.xtype) {
            FieldModel.FieldType.YEARMONTH -> type = booleanArrayOf(true, true, false, false, false, false)
            FieldModel.FieldType.YEAR -> type = booleanArrayOf(true, false, false, false, false, false)
            else -> {}
        }

        val calendar = Calendar.getInstance()
        if (FieldViewModel.value != null) {
            if (FieldViewModel.fieldModel.xtype == FieldModel.FieldType.YEARMONTH) {
                // A year-month value such as "YYYY-MM" gets day 01 and time 01:01:01 appended so
                // the full Y-m-d H:i:s parser can read it.
                val date = (FieldViewModel.value.toString() + "-01 01:01:01").toDateOfYmdHmsFormat()
                if (date != null) {
                    calendar.time = date
                } else {
                    // If parsing fails, the calendar keeps the current time and only switches its
                    // zone to GMT+8, so the picker opens at now.
                    calendar.timeZone = TimeZone.getTimeZone("GMT+8:00")
                }
            } else if (FieldViewModel.fieldModel.xtype == FieldModel.FieldType.YEAR) {
                // A year-only value gets "-01-01 01:01:01" appended, so "YYYY" becomes January 1
                // of that year, for the same parser.
                val date = (FieldViewModel.value.toString() + "-01-01 01:01:01").toDateOfYmdHmsFormat()
                if (date != null) {
                    calendar.setTime(date)
                } else {
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"))
                }
            } else {
                val date = (FieldViewModel.value.toString()).toDateOfServiceFormat()
                if (date != null) {
                    calendar.setTime(date)
                } else {
                    calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"))
                }
            }

        } else {
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"))
        }

        val pickerView = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            Log.i("pvTime", "onTimeSelect")
            datePickerViewSelectedDateHandle(date)
        }).setTimeSelectChangeListener(OnTimeSelectChangeListener {
            Log.i("pvTime", "onTimeSelectChanged")
        })
                .setType(type)
                .isDialog(true)
                .addOnCancelClickListener(View.OnClickListener {
                    Log.i("pvTime", "onCancelClickListener")
                })
                .setItemVisibleCount(7)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .setDate(calendar)
                .build()

        val dialog = pickerView.dialog
        if (dialog != null) {
            // Full width, zero side margins, anchored to the bottom, so the picker shows as a
            // bottom sheet.
            val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM)
            params.leftMargin = 0
            params.rightMargin = 0
            pickerView.dialogContainerLayout.setLayoutParams(params)
            val dialogWindow = dialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(com.talvidor.crmv.R.style.picker_view_slide_anim)//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM)//改成Bottom,底部显示
                // Dims the content behind the picker to 30 percent.
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pickerView.show()
    }

    private fun fieldEditOfDateField() {
        val model = this.currentEditField ?: return
        if (model.readOnly) {
            return
        }
        this.initTimePicker()
    }

    private fun fieldEditOfSignField() {
        val model = this.currentEditField ?: return
        if (model.readOnly) {
            return
        }

        // Stops if storage permission is not granted, and leaves the signature view hidden.
        if (!PermissionHelper.checkReadAndWriteStoragePermission(this, 0)) {
            return
        }

        this.signatureView?.visibility = View.VISIBLE
        // The signature view is shown in every case; full screen is used only when the field asks
        // for it.
        if (model.fieldModel.isFull) {
            this.signatureView?.showFullScreen()
        }
    }

    var currentEditingFFieldFilePath: String? = null
    private fun fieldEditOfFileField() {
        val model = this.currentEditField ?: return
        if (model.readOnly) {
            return
        }
        val extent = Intent(this, FieldEditActivity::class.java)
        extent.putExtra("FIELD_MODEL", model.fieldModel.fieldJson.toString())
        extent.putExtra("FIELD_VALUE", model.value?.toString())
        startActivityForResult(extent, 2006)
    }


}

/**
 * When no module model is given, one is built from data.
 */
data class FormResult(val data: JSONObject, val showId: String, val moduleModel: ModuleModel = createModuleModel(data))

/**
 * relaModule is the related module's JSON and relaModuleMode its model; refField is the form field
 * that refers to it, if any.
 */
class ShowDetailRef(val relaModule: JSONObject,
                    val relaModuleMode: ModuleModel,
                    val refField: FormFieldViewModel? = null)
