/*
 * Shows one record of a configurable module and runs the record's configured operations on it,
 * including printing a receipt on an attached printer. Startup reads intent extras, optionally
 * fetches the record by decode, then loads the module. The header, a ViewPager and the operation
 * sheet are then filled from the module's view models and recordData; the pager holds the
 * base-info fragment first and one related-list fragment per related item after it. Operations
 * start other screens for a result and keep themselves in currentOperation so onActivityResult can
 * finish them. After a successful form the record is reloaded and flagged as changed for the
 * caller, and any configured follow-up operation runs once the activity is resumed.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toDateOfYmdFormat
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toStringOfDefaultAndDayEndPattern
import com.talvidor.crmv.extents.toString
import com.talvidor.crmv.fragment.ShowRecordBaseInfoFragment
import com.talvidor.crmv.fragment.ShowRecordRelevantListFragment
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.util.BitmapUtils
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.viewModels.PopupInputInfoItemModel
import com.talvidor.crmv.viewModels.PopupInputInfoModel
import com.talvidor.crmv.views.PayMoneyCodeView
import com.talvidor.crmv.views.PopupInputInfoView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.views.ShowRecordHeaderView
import com.talvidor.crmv.views.ShowRecordOperationView
import com.talvidor.crmv.views.ShowRecordRelevantListOperationView
import com.talvidor.crmv.views.ShowRecordRelevantTitleView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import org.json.JSONObject

/**
 * Implements PrintUtil.PrinterBinderListener so onCreate can register this activity as the printer
 * SDK's event listener.
 */
class ShowRecordActivity : FragmentActivity(), PrintUtil.PrinterBinderListener {

    /**
     * Holds extra keys shared with the screens that start this one or receive its results, plus
     * request codes. Each request code selects one branch of onActivityResult, so a new
     * startActivityForResult call needs its own distinct code and branch.
     */
    companion object {
        /**
         * DECODE and FROM_MISTRESS hold the same strings that onCreate reads as literals. A
         * non-empty "GG" extra switches startup to fetching the record by its decode instead of
         * parsing INTENT_EXTRA_RECORD_DATA.
         */
        const val DECODE = "decode"
        const val FROM_MISTRESS = "GG"
        const val INTENT_EXTRA_EDIT_ROW = "EDIT_ROW"
        const val INTENT_EXTRA_ENTER_FILTER_OPERATION_IDS = "ENTER_FILTER_OPERATION_IDS"
        const val INTENT_EXTRA_ENTER_MENU_TEXT = "ENTER_MENU_TEXT"
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_LIST_VIEW_ID = "LIST_VIEW_ID"
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_PERIGON_VIEW_ID = "PERIGON_VIEW_ID"
        const val INTENT_EXTRA_RECORD_DATA = "RECORD_DATA"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        const val REQUEST_CODE_OCR_ACTION_GET_CONTENT = 2013
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 2012
        const val REQUEST_CODE_OPERATION_INSERT_RECORD = 2010
        const val REQUEST_CODE_OPERATION_LOCATION = 2009
        const val REQUEST_CODE_OPERATION_SELECT_RECORD = 2008
        const val REQUEST_CODE_UPDATE_FORM_VALUES = 2007
        const val TOKEN = "token"
    }

    /**
     * codeBarView shows the payment code image fetched by the "ysb" operation. contentLayout is
     * the parent that the apply-note popup is added to.
     */
    private var codeBarView: PayMoneyCodeView? = null
    private var contentLayout: ConstraintLayout? = null
    // Data
    // 编辑的行
    internal var currenteditRow = -1
    // 模块
    internal var moduleId = ""
    // 视图
    internal var viewId = ""
    // 列表Id
    private var listViewId = ""
    // 查询关联事项列表页
    private var perigonViewId = ""
    // 页头标题
    internal var enterTitle = ""
    // 模块菜单文字
    internal var enterMenuText = ""
    // 单据数据
    internal var recordData = JSONObject()
    //申请时 签名
    private var bitmap:Bitmap? = null
    //按配置过滤操作
    private var enterFilterOperationIds = emptyList<String>()
    // 模块操作
    private var operationList = emptyList<OperationModel>()
    // 事项列表
    private var relevantItemList = emptyList<PerigonItemModel>()
    // 是否隐藏没有数据的事项
    private var isShowNotDataItem = false
    // Views
    private var headerView: ShowRecordHeaderView? = null
    private var relevantTitleView: ShowRecordRelevantTitleView? = null
    private var viewPager: ViewPager? = null
    private val fragmentList = mutableListOf<Fragment>()
    private var operationView: ShowRecordOperationView? = null
    private var showBigPictureView: ShowBigPictureView? = null
    private var relevantListOperationView: ShowRecordRelevantListOperationView? = null
    /**
     * Starts null and is created on the first apply that needs a note, then kept and reused.
     */
    private var popupInputInfoView: PopupInputInfoView? = null

    // ViewPager当前显示的列表
    private var currentRelevantList: ShowRecordRelevantListFragment? = null
    // OCR
    private var ocrFilePath: File? = null
    /**
     * Values recognised by the OCR service, held between ocrParsePicture and
     * operationInsertAndCopyMethod. The insert flow merges them into the new form once and then
     * sets this back to null.
     */
    private var ocrInitValues: JSONObject? = null
    // 视图配置
    internal var viewModel: ViewModel? = null
    // 模块数据
    internal var moduleModel: ModuleModel? = null

    // 当前的转换操作
    internal var currentOperation: OperationModel? = null
    /**
     * Any non-empty value makes getOperationList return no operations, which also hides the header
     * menu.
     */
    private var formType = ""

    // Handle
    private val headerViewBackHandle = {
        onBackPressed()
    }

    /**
     * The header menu button only reveals the operation sheet; its contents are set in
     * initOperationView.
     */
    private val headerViewMenuHandle = {
        operationView?.visibility = View.VISIBLE
    }

    private val relevantTitleViewSelectBaseInfoHandler = {
        viewPager?.currentItem = 0
    }

    /**
     * The index from the title view is used directly as the pager position. Page 0 is always the
     * base-info fragment.
     */
    private var relevantTitleViewSelectRelevantItemHandler = { index: Int ->
        viewPager?.currentItem = index
    }

    /**
     * Handles a tap on a file field in the base-info page. URLs ending in .png, .jpg or jpeg open
     * in the in-page big picture view. Any other URL is looked up by its last path segment in the
     * app's external "Knowledge" directory: for ".../docs/plan.xlsx" the file checked is
     * Knowledge/plan.xlsx. A local copy is opened with FileHelper.openOfficeFile, and an error is
     * shown if that reports failure. Without a local copy, the URL is handed to any app that can
     * view it.
     */
    private var baseInfoFragmentShowBigPictureHandle: (String) -> Unit = { url: String ->
        if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith("jpeg")) {
            showBigPictureView?.visibility = View.VISIBLE
            showBigPictureView?.setImage(url)
        }
        else
        {
            val filename = url.split("/").last()
            // getExternalFilesDir returns null when shared storage is unavailable, hence the fixed
            // fallback directory.
            val path = getExternalFilesDir("Knowledge") ?: File("/storage/emulated/0/Android/data/crmv/Knowledge")
            val file = File(path,filename)
            if (file.exists())
            {
                val isok = FileHelper.openOfficeFile(this, file)
                if(!isok)
                {
                    Global.showMessage(LanguagesHelper.errorOpenFileFailure)
                }
            }
            else
            {
                val content_url = Uri.parse(url)
                if (content_url != null) {
                    val intent = Intent(Intent.ACTION_VIEW, content_url)
                    this.startActivity(intent)
                }
            }
        }
    }

    /**
     * Fragments report their loaded total through this so that the matching tab title shows the
     * count.
     */
    private var relevantListUpdateRecordNumHandler: (Int, PerigonItemModel) -> Unit = { itemIndex, itemModel ->
        relevantTitleView?.updateItemTitle(itemIndex, itemModel)
    }

    /**
     * A related-list fragment passes the operations for a tapped row. They are shown in a separate
     * sheet, and the choice is routed through relevantListOperationViewOperationHandler.
     */
    private var relevantListOperationClickHandler = { recordOperationModelList: List<OperationModel> ->
        relevantListOperationView?.modelList = recordOperationModelList
        relevantListOperationView?.visibility = View.VISIBLE
    }

    /**
     * Dispatches a chosen header operation. nextOperation also calls it to run a chained
     * follow-up.
     */
    private var operationViewOperationHandler: (OperationModel) -> Unit = ShowRecordActivityOperationHandler(this)


    /**
     * Forwards the choice to the fragment of the selected pager page. currentRelevantList is null
     * on the base-info page, and the call is then skipped.
     */
    private val relevantListOperationViewOperationHandler: (OperationModel) -> Unit = { operationModel: OperationModel ->
        currentRelevantList?.listOperationMethod(operationModel)

    }

     /**
      * Printer SDK callbacks. They only write to standard output, so print results are never shown
      * to the user.
      */
     override fun onPrintCallback(code: Int) {
         System.out.print(code)
         System.out.print(code)
         System.out.print(code)
     }

     override fun onVersion(version: String?) {
         System.out.print(version)
     }


    /**
     * Clearing both flags here means a chained operation cannot start while the activity is in the
     * background. isRefreshOver must be set again by a new loadFormValues call with a type other
     * than -1.
     */
    override fun onPause() {
        super.onPause()
        isShowOver = false
        isRefreshOver = false

    }

    /**
     * onActivityResult runs before onResume, and the reload it starts finishes asynchronously. If
     * the reload is already done, nextOperation starts the follow-up now; otherwise the reload
     * callback starts it once isRefreshOver is set.
     */
    override fun onResume() {
        super.onResume()
        isShowOver = true
        nextOperation()
    }

    override fun isDestroyed(): Boolean {
        return super.isDestroyed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_record)
        // Printer setup failures are only logged, so the record screen still opens without a
        // working printer.
        try {

            PrintUtil.getInstance(this);
            PrintUtil.getInstance(this).setLineSpacing(1.2f);
            PrintUtil.setPrintEventListener(this);
            PrintUtil.printEnableMark(false);
        }
        catch (e: Exception)
        {
            e.printStackTrace();
        }

        // Order matters here. Views must be found before the header is set up. The intent data
        // must also be read before initHeaderView uses enterTitle and before initModule checks
        // moduleId and viewId.
        initInjectViews()
        initEnterData()
        initHeaderView()
        // A non-empty "GG" extra means the caller passed a module id and a decode instead of the
        // record itself. viewId and listViewId are then derived from the module id, so a module
        // whose small-hump id is order gets orderMview and orderMlist. Module setup waits until
        // the record has been fetched, and the early return keeps initModule from also running
        // with the intent's record.
        if (intent.getStringExtra("GG").isNullOrEmpty() != true)
        {
            val moduleId = intent.getStringExtra(INTENT_EXTRA_MODULE_ID)
            val decode = intent.getStringExtra("decode")

            if (!moduleId.isNullOrEmpty() && !decode.isNullOrEmpty())
            {
                this.moduleId = moduleId
                viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "Mview"
                listViewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "Mlist"
                var waitDialog = WaitDialog.showProgressDialog(this, "")
                StoreHelper.loadDataByDecode(this.moduleId, decode) { isSuccess, data ->
                    waitDialog.dismiss()
                    // On failure the dialog closes and nothing else is set up, leaving only the
                    // header.
                    if (isSuccess) {
                        recordData = data
                        initModule()
                        initSingPhoto()
                    }
                }
            }
            else
            {
                // Shown when either extra is missing; startup stops here.
                Global.showMessage("参数异常")
            }
            return
        }
        initModule()
        initSingPhoto()
    }
    /**
     * Downloads the first file listed in the record's extendDocFile2 JSON array on a new thread
     * and stores it in bitmap. With an empty list, no thread starts and bitmap keeps its previous
     * value.
     */
    private fun initSingPhoto(){
        val jsonarray = recordData.parseString("extendDocFile2").toJSONArray().toJSONList()

        if(jsonarray.size >0)
        {

            var firstFile = jsonarray[0]
            var name = UrlHelper.fileAddress + firstFile.parseString("name")
            var cuPhotoDetailResultThread = Thread{
                var photo = BitmapUtils.getBitmap(name)
                // The full-size image is stored first and replaced by a 100 by 100 compressed copy
                // only when the download returned a bitmap. A null download leaves bitmap null.
                bitmap = photo
                if(photo != null)
                {

                    bitmap = BitmapUtils.compressPic1(photo, 100, 100)
                }
            }

            cuPhotoDetailResultThread.start()


        }

    }

    // 初始化注解视图
    private fun initInjectViews() {
        // All views come from activity_show_record. Every later access goes through ?., so a view
        // that is missing from the layout is skipped instead of crashing.
        contentLayout = findViewById(R.id.content_layout)
        codeBarView = findViewById(R.id.pay_money_code_view)
        headerView = findViewById(R.id.header_view)
        relevantTitleView = findViewById(R.id.relevant_title_view)
        viewPager = findViewById(R.id.view_pager)
        operationView = findViewById(R.id.operation_view)
        showBigPictureView = findViewById(R.id.show_big_picture_view)
        relevantListOperationView = findViewById(R.id.relevant_list_operation_view)
    }

    // 初始化进入此页面传输的数据
    private fun initEnterData() {

        if (intent == null) {
            return
        }

        // Missing string extras become "", which initModule then rejects for moduleId and viewId.
        // A missing edit row becomes 0; currenteditRow keeps -1 only when there is no intent at
        // all.
        moduleId = intent.getStringExtra(INTENT_EXTRA_MODULE_ID) ?: ""
        currenteditRow = intent.getIntExtra(INTENT_EXTRA_EDIT_ROW, 0)
        viewId = intent.getStringExtra(INTENT_EXTRA_VIEW_ID) ?: ""
        listViewId = intent.getStringExtra(INTENT_EXTRA_LIST_VIEW_ID) ?: ""
        perigonViewId = intent.getStringExtra(INTENT_EXTRA_PERIGON_VIEW_ID) ?: ""
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
        enterMenuText = intent.getStringExtra(INTENT_EXTRA_ENTER_MENU_TEXT) ?: ""
        // Operation ids to keep, later passed to OperationHelper.getFormOperations. An absent
        // extra gives an empty list.
        enterFilterOperationIds = intent.getStringExtra(INTENT_EXTRA_ENTER_FILTER_OPERATION_IDS)?.toJSONArray()?.toStringList() ?: emptyList()
        recordData = (intent.getStringExtra(INTENT_EXTRA_RECORD_DATA) ?: "").toJSONObject()
    }

    // 初始化页头视图
    private fun initHeaderView() {
        headerView?.setTitle(enterTitle)
        headerView?.bindBack(headerViewBackHandle)
        headerView?.bindMenu(headerViewMenuHandle)
    }

    // 初始化模块信息
    private fun initModule() {
        // Both checks show a hint and return before the module is requested, so no pages or
        // operations are built.
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        if (viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // The module is requested with the application context. The result goes to
        // ShowRecordInitModuleHandler, which is constructed with this activity.
        ModuleHelper.getModule(applicationContext, moduleId, ShowRecordInitModuleHandler(this))



    }

    // 重新赋值页头视图
    internal fun repeatHeaderView() {
        // Runs only once viewModel is set. The title from the view is used only when the caller
        // gave none. operationList is recomputed from the current recordData, so after a reload
        // the menu offers what fits the record's new state, and the menu button is hidden when
        // nothing does.
        viewModel?.run {

            if (enterTitle.isEmpty()) {
                headerView?.setTitle(title)
            }
            operationList = getOperationList()
            headerView?.showMenu(operationList.isNotEmpty())

            // The record line uses the list view's field set through ListListItemModel. The first
            // value is the main line, and the second and third values are joined with "   |   ".
            moduleModel?.getViewModel(listViewId)?.run {
                var listListItemModel = ListListItemModel(moduleId, fieldSet, recordData)
                headerView?.setRecordTitle(listListItemModel.firstVal, listListItemModel.secondVal + "   |   " + listListItemModel.thirdVal)
            }
        }
    }

    // 初始化关联事项标题视图
    internal fun initRelevantTitleView() {
        // Builds the related items from the perigon view. Each field becomes one PerigonItemModel
        // that filters its operations by recordData. Items whose hiddenRelue returns true for this
        // record are then dropped.
        relevantTitleView?.bindSelectBaseInfo(relevantTitleViewSelectBaseInfoHandler)
        relevantTitleView?.bindSelectRelevantItem(relevantTitleViewSelectRelevantItemHandler)

        moduleModel?.getViewModel(perigonViewId)?.run {

            // Read from the view's "isHiddenZeroTab" flag. When true, items with zero records are
            // removed after counting, so tabs are assigned only once all counts have arrived. When
            // false, tabs are assigned now and the counts are filled in later.
            isShowNotDataItem = data.parseBoolean("isHiddenZeroTab")
            relevantItemList = fieldSet.map { PerigonItemModel(it, recordData) }.apply{
                forEach{
                    it.filterOperation(recordData)
                }
            }
            relevantItemList = relevantItemList.filter{ it.hiddenRelue(recordData) != true }

            // With no related items, no count requests are sent, and the pager holds only what
            // initViewPage adds.
            if (relevantItemList.isEmpty()) {
                return
            }

            if (isShowNotDataItem) {
                // 初始化关联事项后再赋值
            }
            else {
                // 配置事项什么显示，不用重新赋值
                relevantTitleView?.modelList = relevantItemList
            }
            loadRelevantItemsRecordNumber()
        }

    }

    // 初始化ViewPager
    internal fun initViewPage() {
        // 基础信息
        ShowRecordBaseInfoFragment().run {
            // The base-info fragment always goes first in fragmentList. For this reason other code
            // treats fragmentList[0] or firstOrNull() as that fragment and places each related
            // page at item index + 1.
            viewModel = this@ShowRecordActivity.viewModel
            formValues = recordData
            bindFieldShowBigPicture(baseInfoFragmentShowBigPictureHandle)
            fragmentList.add(this)
        }

        // When zero-count items are hidden, loadRelevantItemsRecordNumber builds the related pages
        // after every count returns. Building them here would create pages for items that are
        // later dropped.
        if (isShowNotDataItem) {
            // 初始化关联事项后再赋值
        }
        else {
            // 关联事项
            initRelevantItemView()
        }

    }
    // 操作信息
    internal fun initOperationView() {

        // The condition reduces to operationList being empty. A list already filled by
        // repeatHeaderView is reused; otherwise the list is computed now. When no operations
        // result, the sheet keeps its earlier list and handler.
        if((formType.isEmpty()==true &&  operationList.isEmpty() ) || operationList.isEmpty()==true)
        {
            operationList = getOperationList()
        }

        if (operationList.isEmpty()) {
            return
        }

        operationView?.modelList = operationList
        operationView?.bindOperation(operationViewOperationHandler)
    }

    // 初始化关联事项操作目标
    internal fun initRelevantListOperationView() {
        relevantListOperationView?.bindOperation(relevantListOperationViewOperationHandler)
    }

    // 获取模块操作
    private fun getOperationList(): List<OperationModel> {
        // Any non-empty formType disables all operations. Otherwise the module's operations are
        // filtered against the record and enterFilterOperationIds. A module that is not loaded yet
        // yields an empty list.
        if (formType.isNotEmpty()) {
            return emptyList()
        }

        return moduleModel?.operationList?.run {
            OperationHelper.getFormOperations(this, recordData, enterFilterOperationIds)
        }  ?: emptyList()
    }

    // Intent
    // 单据数据是否修改
    internal var isUpdatedFormValues = false

    /**
     * When the record has changed, the latest recordData is returned as RESULT_OK under
     * INTENT_EXTRA_RECORD_DATA. Otherwise the default back behavior runs and no result is set.
     */
    override fun onBackPressed() {
        if (isUpdatedFormValues) {
            var intent = Intent()
            intent.putExtra(INTENT_EXTRA_RECORD_DATA, recordData.toString())
            setResult(RESULT_OK, intent)
            finish()
        }
        else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from cancelled or failed child screens are ignored entirely.
        if (resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {
            // For offline modules the form's returned record is applied locally without a network
            // reload, and "offlineinster" takes priority over INTENT_EXTRA_RECORD_DATA. Online
            // modules reload with type 1, which also lets a chained follow-up operation run.
            REQUEST_CODE_UPDATE_FORM_VALUES -> if (OffLineHelper.isOffLineMoudel(this, moduleId)) {
                val offlineRecord = data?.getStringExtra("offlineinster")?.toJSONObject()
                val returnedRecord = data?.getStringExtra(INTENT_EXTRA_RECORD_DATA)?.toJSONObject()
                if(offlineRecord != null || returnedRecord != null){
                    recordData = offlineRecord ?: returnedRecord ?: JSONObject()
                    repeatHeaderView()

                    initOperationView()
                    // 更新基础信息
                    (fragmentList.firstOrNull() as? ShowRecordBaseInfoFragment)?.updateFormValues(recordData)

                    // 单据数据已经修改
                    isUpdatedFormValues = true

                }
            } else {
                loadFormValues(1)
            }
            // Operation id "allocation" goes to the customer allocation flow. Every other id, such
            // as "transfer" or "allocate", goes to operationSelectedRecordMethod. Both need
            // currentOperation, which was set before the picker started.
            REQUEST_CODE_OPERATION_SELECT_RECORD -> {
                val selectedRecord = data?.getStringExtra(INTENT_EXTRA_RECORD_DATA)?.toJSONObject()
                val currentOperation = currentOperation
                if (selectedRecord != null && currentOperation != null) {
                    if (currentOperation.operationId == "allocation") {
                        operationSelectedRecordAllocationMethod(currentOperation, selectedRecord)
                    }
                    else {
                        operationSelectedRecordMethod(currentOperation, selectedRecord)
                    }
                }
            }
            // Runs only when the map screen returned a GEO_INFO extra and an operation is still
            // pending.
            REQUEST_CODE_OPERATION_LOCATION -> {
                val geoInfo = data?.getStringExtra("GEO_INFO")?.toJSONObject()
                val currentOperation = currentOperation
                if (geoInfo != null && currentOperation != null) {
                    operationSubmitLocationMethod(currentOperation, geoInfo)
                }
            }
            REQUEST_CODE_OPERATION_INSERT_RECORD -> {
                loadFormValues(2)
            }
            // The camera returns no data for a file it wrote, so the path chosen before launching
            // it is used. A missing path becomes "", and ocrUnloadPicture then returns.
            REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE -> ocrUnloadPicture(ocrFilePath?.absolutePath ?: "")
            REQUEST_CODE_OCR_ACTION_GET_CONTENT -> {
                // A gallery result gives a content Uri, which PhotoHelper.saveImage copies to a
                // file path. A null path stops here.
                val uri = data?.data ?: return
                val filePath = PhotoHelper.saveImage(this, uri)
                filePath?.run {
                    ocrUnloadPicture(this)
                }
            }
        }
    }

    // Utils
    // 加载事项数量
    private fun loadRelevantItemsRecordNumber() {
        // Fires one count request per related item and counts the responses down in temCount; the
        // last response closes the dialog and applies the results. Example with hiding on and
        // totals 0, 5 and 2: temCount goes 3, 2, 1, 0. Two items with counts 5 and 2 survive, in
        // the order their responses arrived. Pages are then built for them and the tab titles set.
        if (relevantItemList.isEmpty()) {
            return
        }

        var newPerigonItemModelArr = mutableListOf<PerigonItemModel>()
        var temCount = relevantItemList.size
        var waitDialog = WaitDialog.showProgressDialog(this, "")

        for (index in 0 until relevantItemList.size) {
            val model = this.relevantItemList[index]
            val url = if (model.recordsUrl.isEmpty()) {
                UrlHelper.getRecordUrl(model.moduleId)
            }
            else {
                UrlHelper.getNormalUrl(model.recordsUrl)
            }
            // The parameters are the item's extras computed from the record, then both module ids
            // under three keys, getTotalCount, and the item's rule as searchCondition when it has
            // one. The later keys override same-named extras.
            var parameters = model.parseExtraParameters(recordData).toMutableMap()


            parameters["mainModuleId"] = moduleId
            parameters["module_id"] = model.moduleId
            parameters["moduleId"] = model.moduleId
            parameters["getTotalCount"] = true
            if (model.rule.isNotEmpty()) {
                parameters["searchCondition"] = model.rule
            }

            // temCount is decremented before isSuccess is looked at, so the dialog still closes
            // when some requests fail.
            HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, result ->

                temCount--
                if (isShowNotDataItem) {
                    // 隐藏
                    if (result.parseInt("total") > 0) {
                        // 数量大于0
                        model.recordNumber = result.parseInt("total")
                        newPerigonItemModelArr.add(model)
                    }


                } else {
                    // 默认显示
                    model.recordNumber = result.parseInt("total")

                }
                if (temCount == 0 ) {
                    waitDialog.dismiss()

                    // relevantItemList is replaced by the survivors before initRelevantItemView
                    // runs, because page positions and fragment indexes are taken from that list.
                    if (isShowNotDataItem) {
                        // 隐藏
                        relevantItemList = newPerigonItemModelArr
                        initRelevantItemView()
                        if (newPerigonItemModelArr.size > 0) {
                            relevantTitleView?.modelList = newPerigonItemModelArr
                            relevantTitleView?.modelList = newPerigonItemModelArr

                        }



                    } else {
                        // 默认显示
                        relevantTitleView?.modelList = relevantItemList
                    }

                }


            }
        }




    }

    // 初始化关联事项
    private fun initRelevantItemView() {
            // Adds one fragment per related item. Its index is the item's position in
            // relevantItemList, and its page is index + 1 because the base-info fragment is first.
            // A fragment gets its item data only when its page is selected, in onPageSelected.
            relevantItemList.forEachIndexed { index, model ->
                ShowRecordRelevantListFragment().run {
                    this.index = index
                    bindUpdateRecordNum(relevantListUpdateRecordNumHandler)
                    bindOperationClick(relevantListOperationClickHandler)
                    fragmentList.add(this)
                }
            }

        // The adapter reads fragmentList live, so the list must be complete before this point.
        viewPager?.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragmentList[position]
            }

            override fun getCount(): Int {
                return fragmentList.size
            }
        }
        // Keeping every page alive lets each fragment retain its loaded list while the user
        // switches tabs.
        viewPager?.offscreenPageLimit= fragmentList.size;
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Maps page position to item position - 1, so page 2 is relevantItemList[1]. The item,
            // module id and current record are passed on every selection. currentRelevantList
            // tracks the page so that row operations reach it, and it is cleared on the base-info
            // page and on out-of-range positions.
            override fun onPageSelected(position: Int) {
                val currentFragment = fragmentList[position]
                if (currentFragment is ShowRecordRelevantListFragment)
                {
                    if (relevantItemList.size > position -1) {
                        val currentRelevantItem = relevantItemList[position -1]
                        currentFragment.setRelevantItemModel(currentRelevantItem, moduleId, recordData)
                        currentRelevantList = currentFragment
                    }
                    else
                    {
                        currentRelevantList = null
                    }
                }
                else
                {
                    currentRelevantList = null
                }
                relevantTitleView?.selectItem(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

    }

    // 加载某个关联事项的数量
    // loadRecord供操作转换后更新 对象
    private fun loadRelevantItemAccordingToModuleId(moduleId: String) {
        // Refreshes the related item for one module after an operation created a record there.
        // Empty ids, and modules with no related item or fragment, are ignored. If the fragment's
        // refreshData returns false, only the tab count is requested again.
        if (moduleId.isEmpty()) {
            return
        }

        val itemIndex = relevantItemList.indexOfFirst { it.moduleId == moduleId }
        if (itemIndex < 0) {
            return
        }

        val itemModel = this.relevantItemList[itemIndex]
        val itemFragment = fragmentList.find {
            it is ShowRecordRelevantListFragment && it.index == itemIndex
        } as? ShowRecordRelevantListFragment ?: return

        if (!itemFragment.refreshData()) {

            loadRelevantItemRecordNumber(itemIndex, itemModel)
        }


    }

    /**
     * Sends the same count request as loadRelevantItemsRecordNumber, for one item, and writes the
     * total into the item and its tab title at index.
     */
    private fun loadRelevantItemRecordNumber(index: Int, itemModel: PerigonItemModel) {
        val url = if (itemModel.recordsUrl.isEmpty()) {
            UrlHelper.getRecordUrl(itemModel.moduleId)
        }
        else {
            UrlHelper.getNormalUrl(itemModel.recordsUrl)
        }
        var parameters = itemModel.parseExtraParameters(recordData).toMutableMap()
        parameters["mainModuleId"] = moduleId
        parameters["module_id"] = itemModel.moduleId
        parameters["moduleId"] = itemModel.moduleId
        parameters["getTotalCount"] = true
        if (itemModel.rule.isNotEmpty()) {
            parameters["searchCondition"] = itemModel.rule
        }

        var waitDialog = WaitDialog.showProgressDialog(this, "")

            HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, result ->
                waitDialog.dismiss()


                itemModel.recordNumber = result.parseInt("total")
                relevantTitleView?.updateItemTitle(index, itemModel)


            }

        }



    // 加载单据信息
    internal fun loadFormValues(type: Int = -1) {

        // Without an id the record cannot be fetched, so nothing happens, not even the follow-up
        // chain.
        if (recordData.has("id") != true)
        {
            return
        }

        val id = recordData.parseString("id")

        var waitDialog = WaitDialog.showProgressDialog(this, "")
            // Reloads the record by module and id, then refreshes the header, the operations and
            // the base-info page from the fresh data.
            StoreHelper.loadDataById(moduleId, id) { isSuccess, data ->
                waitDialog.dismiss()

                if (isSuccess) {
                    recordData = data
                    repeatHeaderView()

                    //刷新
                    initOperationView()
                    // 更新基础信息
                    (fragmentList.firstOrNull() as? ShowRecordBaseInfoFragment)?.updateFormValues(recordData)

                    isUpdatedFormValues = true
                    // type tells where the reload came from. With 2, after an insert, the related
                    // item of the inserted module is also refreshed. With 1 or 2, the refresh is
                    // marked done and the chained operation is tried. The default -1 clears
                    // currentOperation, so no follow-up runs. loadOther must run before
                    // nextOperation, because nextOperation may clear the currentOperation that
                    // loadOther reads.
                    if (type == 2) {
                        loadOther()
                    }
                    if (type != -1) {
                        //刷新完成回调
                        isRefreshOver = true
                        nextOperation()
                    } else {
                        currentOperation = null
                    }


                }
            }



    }
    // 加载事项2
    private fun loadOther() {
        // 第一个为基本信息，后面为from事项
        // 更新事项数量
        val targetModuleId = currentOperation?.viewModuleId ?: ""

        loadRelevantItemAccordingToModuleId(targetModuleId)

    }

    // 操作转换（主要是连接多个操作，更新后再进行另一个操作）
    private var isShowOver: Boolean = false // 页

    /**
     * isShowOver follows visibility, set in onResume and cleared in onPause. isRefreshOver marks a
     * finished reload. nextOperation needs both to be true.
     */
    private var isRefreshOver: Boolean = false  //数据

    /**
     * Looks up nextOperationId of currentOperation among the ids in operationList, which
     * repeatHeaderView has just rebuilt from the reloaded record. If the follow-up is no longer
     * offered in the new state, nothing runs. currentOperation is cleared after dispatch.
     */
    private fun nextOperation(): Unit {

        if (isRefreshOver && isShowOver ) {

            val currentOperation = this.currentOperation
            if (currentOperation != null) {
                val nextOperationId = currentOperation.nextOperationId
                if (nextOperationId.isNullOrEmpty() ) {
                    return
                }
                val nextOperationArr = this.operationList.filter { it.id == nextOperationId }
                if (nextOperationArr.isEmpty()) {
                    return
                }
                operationViewOperationHandler(nextOperationArr[0])
                this.currentOperation = null

            }
        }


    }

    // OCR
    private fun ocrUnloadPicture(filePath: String) {
        // Returns on an empty path or when the file does not exist.
        if (filePath.isEmpty()) {
            return
        }
        if (File(filePath).exists()) {
            // 点击打开图片后返回，图片文件存在才往下走

        }
        else {
            return
        }

        // Uploads the image, then describes it as a one-file attachment: an id built from the
        // account id, the current milliseconds and "-01" (account "u7" at 123 ms gives
        // "u7-123-01"), plus the server file name and the original name. On failure
        // currentOperation is cleared, ending the OCR operation.
        WaitDialog.showProgressDialog(this, "").also { waitDialog ->
            HttpRequestHelper.uploadImage(this, filePath) { isSuccess, result ->
                waitDialog.dismiss()
                if (isSuccess && result.parseBoolean("success")) {
                    JSONObject().run {
                        putAnyOfCrude("id", "${LoginHelper.getAccountModel().id}-${Date().time}-01")
                        putAnyOfCrude("name", result.parseString("serverFile"))
                        putAnyOfCrude("orgName", result.parseString("orgName"))
                        ocrParsePicture(this)
                    }
                } else {
                    Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                    currentOperation = null
                }
            }
        }
    }
    /**
     * Does nothing when currentOperation is null. Posts the operation's ocrType and the file as a
     * one-element JSON list. On success it copies the response data, overlays the operation's init
     * values computed from recordData, and opens the insert form with them. currentOperation is
     * cleared right after that call, and operationInsertAndCopyMethod sets it again inside its own
     * module callback.
     */
    private fun ocrParsePicture(fileData: JSONObject) {
        this.currentOperation?.run {
            val operationModel = this
            val url = UrlHelper.ocrParseUrl

            val parameters = mutableMapOf<String, Any>()
            parameters["ocrType"] = ocrType
            parameters["ocrFile"] = listOf(fileData).toString()

            WaitDialog.showProgressDialog(this@ShowRecordActivity, "").run {
                HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, result ->
                    dismiss()
                    if (isSuccess && result.parseBoolean("success")) {
                        val initData = result.parseJSONObject("data").clone()
                        // 根据本身和操作的参数赋值

                        operationModel.parseInitConditionsToInitValues(recordData, initData)?.run {
                            initData.addAll(this)
                        }

                        ocrInitValues = initData

                        // 请求到数据后直接查新建
                        operationInsertAndCopyMethod(operationModel)
                        currentOperation = null
                    } else {
                        Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                        currentOperation = null
                    }
                }
            }
        }
    }

    //处理相关明细导出参数
    public fun undecodeDic(model:PerigonItemModel,mainRecordData:JSONObject):List<Any>
    {
        // Turns the related item's rule into search conditions filled from mainRecordData.
        // Conditions without paramField pass through unchanged. Conditions with a paramField are
        // skipped when the record lacks that field, and otherwise receive the record's value. For
        // example, {"paramField":"customer","dbType":"x"} with customer "42" gains
        // searchFieldValue "42". A condition with paramField but no dbType makes get throw
        // JSONException.
        var listCondition = mutableListOf<Any>()
        val ruleJsonArrary = model.rule.toJSONArray().toJSONList()
        if(ruleJsonArrary.size >0)
        {
            ruleJsonArrary.forEach{
                var jsonitem = it
                var field = jsonitem.parseString("paramField")
                if(field.length > 0)
                {
                    // 缺少该字段时跳过此条件
                    val fieldvaule =  mainRecordData.opt(field)?.toString()
                    if(fieldvaule != null)
                    {
                        if(jsonitem.get("dbType").toString() == "java.util.Date")
                        {
                            // Date fields become a CUSTOM range from the start of the record's
                            // day to toStringOfDefaultAndDayEndPattern of the record's date.
                            val date =  fieldvaule.toDateOfServiceFormat()
                            jsonitem.put("searchFieldValue","CUSTOM")
                            jsonitem.put("startDateFieldValue",date?.toString("yyyy-MM-dd 00:00:00"))
                            val enddate =  date?.toStringOfDefaultAndDayEndPattern()
                            jsonitem.put("endDateFieldValue",enddate)
                        }
                        else
                        {
                            jsonitem.put("searchFieldValue",fieldvaule)

                        }
                        listCondition.add(jsonitem)
                    }
                }
                else
                {
                    listCondition.add(jsonitem)
                }
            }
        }
        return listCondition
    }
    // Operation
    // 明细加载
    internal fun loadDetail(operation: OperationModel) {

        //查找可能存在的明细列表
        System.out.print(relevantItemList)

        System.out.print(recordData)
        // Fetches the current record's detail rows for printing. The detail module is the
        // small-hump module id plus "Detail", with limit -1, newest first by dateCreated, and
        // object_id set to the record id. If a related item points at that module, its extra
        // parameters and its rule conditions from undecodeDic are added. Printing proceeds either
        // way, and without details when the request fails.
        val detailModuleId = ModuleHelper.getSmallHumpModuleId(moduleId) + "Detail"
        val parameters = mutableMapOf<String, Any>()
        var listCondition = mutableListOf<Any>()
        parameters["limit"] = -1
        parameters["order"] = "DESC"
        parameters["sort"] = "dateCreated"
        parameters["module_id"] = ModuleHelper.getUnderLineModuleId(detailModuleId)
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(detailModuleId)
        parameters["object_id"] = this.recordData.parseString("id")
        //这个获取对应的模块的相关明细
        // 加载事项数据
        val detailItem = this.relevantItemList.filter{
            ModuleHelper.getSmallHumpModuleId(it.moduleId) == detailModuleId

        }.firstOrNull();
        if(detailItem != null)
        {
            parameters.putAll(detailItem.parseExtraParameters(this.recordData))
            // Set after the item's extras are merged, so it overrides any mainModuleId they
            // contain.
            parameters["mainModuleId"] = detailModuleId
            val condition = undecodeDic(detailItem,this.recordData)
            if(condition.size >0)
            {
                condition.forEach {

                    listCondition.add(it)

                }
            }
            if(listCondition.size >0){
                parameters["searchCondition"] = listCondition.toString()

            }

        }

        val url = UrlHelper.getRecordUrl(detailModuleId)
        val waitDialog = WaitDialog.showProgressDialog(this, "加载明细")
        //加载明细

        HttpRequestHelper.requestOfBgThreadPost(url, parameters){isSuccess, map ->
            waitDialog.dismiss()
            if(isSuccess && map.parseBoolean("success")){
                System.out.print(map)
                operationPrint(map.parseJSONArray("data").toJSONList())
            }else {
                operationPrint()
            }

        }
    }

    //获取签名图片
    private fun initSingPhoto(type:Int,recordData:JSONObject,response:(bitmap: Bitmap?) -> Unit){
        // Loads a signature image for printing: type 1 takes the first file of extendDocFile2, and
        // any other type takes extendDocFile3. With a file, the full-size download runs on a new
        // thread and response is called there, with null if the download failed. With no file,
        // response(null) runs at once on the calling thread.
        var jsonarray = emptyList<JSONObject>()

        if(type ==1)
        {
            //客户签名获取
            jsonarray = recordData.parseString("extendDocFile2").toJSONArray().toJSONList()
        }
        else
        {
            //用户签名获取
            jsonarray = recordData.parseString("extendDocFile3").toJSONArray().toJSONList()
        }


        if(jsonarray.size >0)
        {

            var firstFile = jsonarray[0]
            var name = UrlHelper.fileAddress + firstFile.parseString("name")
            var cuPhotoDetailResultThread = Thread{
                var photo = BitmapUtils.getBitmap(name)

                response(photo)

            }

            cuPhotoDetailResultThread.start()


        }
        else
        {
            response(null)
        }

    }

    /**
     * Prints a receipt only when the customer signature from record loads; otherwise a message is
     * shown. The text lines read the activity's recordData, while record supplies only the
     * signature. Everything runs inside the signature callback, and any exception while building
     * the job shows a print failure message.
     */
    private fun printOver(record: JSONObject,detailArr:List<JSONObject> = emptyList()):Unit{
        initSingPhoto(1,record){
            bitmap ->
            var bitmapPrint = bitmap
            if(bitmapPrint !=null)
            {
                try
                {
                    var logo = this.resources.getDrawable(R.drawable.kaineng_logo) as BitmapDrawable
                    PrintUtil.printBitmap(2, BitmapUtils.compressPic1(logo.bitmap, 400, 100));
                    PrintUtil.printLine(1);
                    PrintUtil.printText(2, 3, false, false,"------------------------------------------------------\n");
                    PrintUtil.printText(2, 4, true, true, "示例DSR服务回执单\n");
                    PrintUtil.printText(2, 3, false, false,"------------------------------------------------------\n");
                    PrintUtil.printLine(1);
                    val baseInfoFragment = this.fragmentList.get(0) as ShowRecordBaseInfoFragment
                    PrintUtil.printText(1, 3, false, false,"结算单单据号:${recordData.parseString("decode")}\n");
                    PrintUtil.printText(1, 3, false, false,"服务工单编号:${recordData.parseString("extend6")}\n");
                    PrintUtil.printText(1, 3, false, false,"服务项目:${recordData.parseString("extend5")}\n");
                    // The sign date is tried in three formats in turn: service format, then date
                    // with time, then date only. If none parses, the line prints an empty time.
                    var signDateObj = recordData.parseString("signDate").toDateOfServiceFormat()

                    if(signDateObj  == null )
                    {
                        signDateObj = recordData.parseString("signDate").toDateOfYmdHmsFormat()
                    }
                    if(signDateObj  == null )
                    {
                        signDateObj = recordData.parseString("signDate").toDateOfYmdFormat()
                    }



                    val signDate = signDateObj?.toString("yyyy-MM-dd HH:mm:ss") ?: ""
                    PrintUtil.printText(1, 3, false, false,"服务时间:${signDate}\n");
                    PrintUtil.printText(1, 3, false, false,"服务车辆:${recordData.parseJSONObject("remaintainTeam").parseString("name")}\n");

                    // Staff are the owner and four assistant names, with duplicates removed before
                    // empties are dropped, joined with ", " by joinToString. Owner "A", assist "A"
                    // and the rest empty print "A".
                    var server = listOf(
                        recordData.parseJSONObject("owner").parseString("name"),
                        recordData.parseJSONObject("assist").parseString("name"),
                        recordData.parseJSONObject("assist1").parseString("name"),
                        recordData.parseJSONObject("assist2").parseString("name"),
                        recordData.parseJSONObject("assist3").parseString("name")
                    ).distinct().filter { it.isNotEmpty() }

                    PrintUtil.printText(1, 3, false, false,"服务人员:${server.joinToString()}\n");
                    PrintUtil.printText(1, 3, false, false,"客户名称:${recordData.parseJSONObject("customer").parseString("name")}\n");
                    PrintUtil.printText(1, 3, false, false,"客户地址:${recordData.parseJSONObject("customerAddress").parseString("address")}\n");
                    PrintUtil.printText(2, 3, false, false,"------------------------------------------------------\n");
                    PrintUtil.printText(1, 3, true, true, "明细\n");
                    PrintUtil.printLine(1);
                    // An empty detail list prints a placeholder line. Otherwise each item prints
                    // the product name, the quantity, the unit text from getUnit and the subtotal.
                    if(detailArr.size ==0)
                    {
                        PrintUtil.printText(1, 3, false, false,"无存根明细\n");
                        PrintUtil.printText(2, 3, false, false,"------------------------------------------------------\n");
                        PrintUtil.printLine(1);
                    }
                    else
                    {
                        detailArr.forEach{
                            PrintUtil.printText(1, 3, false, false,"商品名称:${it.parseJSONObject("product").parseString("name")}\n");
                            PrintUtil.printText(1, 3, false, false,"数量:${it.parseString("num")}\n");
                            var unit = getUnit(it.parseJSONObject("product").parseString("unit"))
                            PrintUtil.printText(1, 3, false, false,"单位:${unit}\n");
                            PrintUtil.printText(1, 3, false, false,"金额小计:${it.parseString("totalPrice")}\n");
                            PrintUtil.printLine(1);
                        }
                        PrintUtil.printText(2, 3, false, false,"------------------------------------------------------\n");
                        PrintUtil.printLine(1);
                    }
                    PrintUtil.printText(1, 3, false, false,"结算金额:${recordData.parseString("sumMoney")}\n");
                    PrintUtil.printText(1, 3, false, false,"实收金额:${recordData.parseString("discountMoney")}\n");
                    PrintUtil.printText(1, 3, false, false,"签名:${"\n"}");
                    PrintUtil.printBitmap(bitmapPrint);
                    PrintUtil.printLine(1);
                    PrintUtil.setUnwindPaperLen(100)
                    var printImage = this.resources.getDrawable(R.drawable.print_image1) as BitmapDrawable
                    PrintUtil.printBitmap(2, BitmapUtils.compressPic1(printImage.bitmap, 300, 100));
                    val dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    val now = LocalDateTime.now()
                    PrintUtil.printText(1, 3, false, false,"打印时间:${ dtf.format(now)}\n");
                    PrintUtil.printText(2, 3, false, false,"------------------------------------------------------\n");
                    var newPrintImage = this.resources.getDrawable(R.drawable.new_new_new_print_image) as BitmapDrawable
                    PrintUtil.printBitmap(2, BitmapUtils.compressPic1(newPrintImage.bitmap, 400, 100));
                    PrintUtil.printLine(10)
                    // start is called last, after every line and image has been added.
                    PrintUtil.start();/*启动打印*/

                }catch (e: Exception)
                {
                    e.printStackTrace()
                    Global.showMessage("打印失败")
                }

            }
            else
            {

                Global.showMessage("客户签名解析失败")
            }

        }
    }


    /**
     * Maps a product unit id string "1" to "37" to its printed unit label. Any other id, including
     * "", prints as an empty unit.
     */
    private fun getUnit(id:String): String {
        return when(id)
        {
            "1"-> "只"
            "2"-> "个"
            "3"-> "张"
            "4"-> "块"
            "5"-> "件"
            "6"-> "根"
            "7"-> "套"
            "8"-> "把"
            "9"-> "付"
            "10"-> "包"
            "11"-> "份"
            "12"-> "本"
            "13"-> "瓶"
            "14"-> "卷"
            "15"-> "组"
            "16"-> "桶"
            "17"-> "片"
            "18"-> "支"
            "19"-> "罐"
            "20"-> "条"
            "21"-> "箱"
            "22"-> "盒"
            "23"-> "台"
            "24"-> "升"
            "25"-> "米"
            "26"-> "码"
            "27"-> "英尺"
            "28"-> "公斤"
            "29"-> "磅"
            "30"-> "盎司"
            "31"-> "克"
            "32"-> "次"
            "33"-> "千克"
            "34"-> "袋"
            "35"-> "管"
            "36"-> "月"
            "37"-> "千米"
            else -> {
                ""
            }
        }


    }
    // 打印
    private fun operationPrint(detailArr:List<JSONObject> = emptyList()) {

        // Fetches the record by id and passes the first returned row to printOver, which loads the
        // signature from it. An empty or failed response shows a message instead.
        val requestURL = UrlHelper.getRecordUrl(moduleId)
        val parameters = mutableMapOf<String, Any>()
        parameters["id"] = recordData.parseString("id")



        HttpRequestHelper.requestOfPost(requestURL, parameters) { isSuccess, result ->
            if (isSuccess && result.parseBoolean("success")) {
                val array = result.parseJSONArray("data").toJSONList().toMutableList()
                if (array.size > 0) {
                    printOver(array[0],detailArr)
                } else {
                    Global.showMessage("无法获取签名信息,请稍后再试")
                }

            } else {
                Global.showMessage("无法获取签名信息,请稍后再试")
            }
        }
    }


    // 提交操作

    // 当成更新记录处理
    internal fun operationUpdateMethod(operationModel: OperationModel) {
        // Chooses the edit view, and the last match wins: the module's "medit" view by default,
        // the operation's own view when enableMobile, the "mcomplete" view for complete, and any
        // non-empty view from calculateRowEditViewId over all of these.
        var viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "medit"
        if (operationModel.enableMobile) {
            viewId = operationModel.viewViewId
        }
        else if (operationModel.operationId == "complete") {
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mcomplete"
        }
        //重新计算 編輯视图
        operationModel.calculateRowEditViewId(recordData)?.run {
            if (isNotEmpty()) {
                viewId = this
            }
        }

        if (viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        //判断模块视图是否存在
        if (moduleModel != null && moduleModel?.containsView(viewId) != true) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }


        // The submit URL is the operation's own, else the complete URL for complete, else "".
        val url = if (operationModel.submitUrl.isNotEmpty()) {
            UrlHelper.getNormalUrl(operationModel.submitUrl)
        }
        else if (operationModel.operationId == "complete") {
            UrlHelper.completeUrl(moduleId)
        }
        else {
            ""
        }


        val parameters = mutableMapOf<String, Any>()
        // 默认是逐条
        var optType = 2
        // optType is passed as FORM_OPERATION_TYPE. It is 2 for a single record, and 4 for
        // operations on many records, which also send ids as a one-element JSON array such as
        // ["r1"]. It is 1 for records inserted offline, which overrides 4. isReAudit is added only
        // for single-record operations whose id ends with re-audit, in any letter case.
        if (operationModel.optRecordType == OperationModel.OperationRecordType.MANY) {
            parameters["ids"] = "[\"" + recordData.parseString("id")  + "\"]"
            // 批量编辑审核
            optType = 4
        }else {
            // 逐条审核
            if(operationModel.operationId.lowercase().endsWith("re-audit"))
            {
                parameters["isReAudit"] = true
            }
        }
        //增加操作离线处理
        if(recordData.parseBoolean("location_offline_insert")){
            optType = 1
        }
        // FormActivity receives the module, the view, the current record as initial values and the
        // submit settings. Its RESULT_OK comes back under REQUEST_CODE_UPDATE_FORM_VALUES and
        // reloads the record.
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", recordData.toString())
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", optType)
        intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
        startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
    }

    // 确认 提示，有的操作没有提示值
    internal fun operationConfirmUpdateMethod(operationModel: OperationModel) {
        // "ysb" skips confirmation. It posts the record id to serviceAddress + submitUrl and shows
        // the returned httpFileUrl image in codeBarView. An empty submitUrl stops with a message,
        // and a failure shows the server's msg or a generic error.
        val isSaoma = operationModel.operationId == "ysb"
        if(isSaoma){
            var payCodeUrl = UrlHelper.serviceAddress + operationModel.submitUrl
            if(operationModel.submitUrl.isEmpty())
            {
                Global.showMessage("未配置收款码地址")
                return
            }
            var waitDialog = WaitDialog.showProgressDialog(this, "")
                HttpRequestHelper.requestOfBgThreadPost(payCodeUrl
                        , mapOf("id" to recordData.parseString("id"))
                        ) { isSuccess, data ->
                    waitDialog.dismiss()
                    if (isSuccess && data.parseBoolean("success")) {
                        var fileUrl = data.parseString("httpFileUrl");
                        codeBarView?.visibility = View.VISIBLE
                        codeBarView?.setImage(fileUrl)
                        System.out.print(fileUrl)
                    }
                    else
                    {
                        val msg = data.parseString("msg");
                        Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
                    }

                }


            return;
        }

        // Other operations ask for confirmation using the configured confirmText or a message
        // built from the operation's text. ShowRecordConfirmUpdateClickListener does the work on
        // confirm.
        val message = if (operationModel.confirmText.isNotEmpty()) {
            operationModel.confirmText
        }
        else {
            LanguagesHelper.remindCustomConfirmMessage(operationModel.text)
        }

        val alertDialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(message)
        alertDialog.setNegativeButton(LanguagesHelper.remindCancel) {}
        alertDialog.setPositiveButton(LanguagesHelper.remindConfirm, ShowRecordConfirmUpdateClickListener(this, operationModel))
        alertDialog.show()
    }

    // 分配
    internal fun operationSelectRecordMethod(operationModel: OperationModel) {
        // currentOperation is set before the picker starts because the
        // REQUEST_CODE_OPERATION_SELECT_RECORD branch needs it. allocate limits the employee list
        // to service staff.
        currentOperation = operationModel
        val searchParameters = mutableMapOf<String, Any>()
        if (operationModel.operationId == "allocate") {
            // 查询服务人员
            searchParameters["isServiceMan"] = true
        }

        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", searchParameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    // 转移
    internal fun operationTransferMethod(operationModel: OperationModel) {
        // For dept_customer, transfer is allowed when customerState is 1 or 4, or when
        // deptAllocateState is 3. For example, customerState 2 with deptAllocateState 3 passes,
        // while customerState 2 with deptAllocateState 1 is refused.
        if (moduleId == "dept_customer") {
            val customerState = recordData.parseInt("customerState")
            val deptAllocateState = recordData.parseInt("deptAllocateState")

            if (customerState != 1 && customerState != 4 && deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerDoNotMeetTransferRequirements)
                return
            }

        }else if(moduleId == "customer"){
            // For customer, fetches the transfer-object configuration and hands it to
            // moduleModel.setViewOfCustomerTransferObject. It then opens the
            // customerMTransferObject form with customerIds as "[id]". This returns without
            // setting currentOperation or opening a picker.
            var dialog = WaitDialog.showProgressDialog(this, "");
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.customerTransferObjectUrl,null){
                success, map ->
                dialog.dismiss()
                if (!success) {
                    Global.showMessage(LanguagesHelper.errorOperationFailure)
                    return@requestOfBgThreadPost
                }
                moduleModel?.setViewOfCustomerTransferObject(map)
                val url = UrlHelper.transferUrl(moduleId)
                var parameters = mapOf<String, Any>("customerIds"
                        to "[" + recordData.parseString("id") + "]")
                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", "customerMTransferObject")
                intent.putExtra("ENTER_URL", url)
                intent.putExtra("ENTER_SUBMIT_PARAMETERS",  parameters.toJSONObject().toString())
                intent.putExtra("FORM_OPERATION_TYPE", 2)
                intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
                intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)

            }

            return

        }

        // Other modules pick the new holder: departments for dept_customer, members of the
        // record's remaintainTeam when that has an id, and employees otherwise. The choice is then
        // handled by operationSelectedRecordMethod.
        currentOperation = operationModel
        var searchParameters = mutableMapOf<String, Any>()
        var moduleId = ""
        var viewId = ""

        if (this.moduleId == "dept_customer") {
            moduleId = "dept"
            viewId = "deptMList"
        }
        else if (recordData.has("remaintainTeam")&& recordData.parseString("remaintainTeam.id").isNotEmpty()) {
            // 选择车间成员
            moduleId = "remaintainTeamMember"
            viewId = "remaintainTeamMemberMList"
            searchParameters["id"] = recordData.parseString("remaintainTeam.id")
        }
        else {
            // 选择用户
            moduleId = "employee"
            viewId = "employeeMList"
        }

        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", searchParameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    // 申请 申请审核
    internal fun operationApplyAndApplyAuditMethod(operationModel: OperationModel) {
        // State gates run before applying. apply needs customerState 1 or 4. For public_customer
        // with dept customers enabled, apply also needs deptAllocateState 1 or 3, and applyaudit
        // is refused only when both states differ from 2. For dept_customer, apply needs
        // deptAllocateState 3, and applyaudit needs deptAllocateState 3 and customerState 2.
        val customerState = recordData.parseInt("customerState")
        val deptAllocateState = recordData.parseInt("deptAllocateState")
        val isApply = operationModel.operationId == "apply"
        if (isApply && customerState != 1 && customerState != 4) {
            Global.showMessage(LanguagesHelper.hintCustomerIsNotInIdleStateAndCannotApply)
            return
        }

        if (moduleId == "public_customer") {
            if (operationModel.operationId == "apply" && ModuleHelper.existDeptCustomer) {
                if(deptAllocateState != 1 && deptAllocateState != 3)
                {
                    Global.showMessage(LanguagesHelper.hintDeptAllocationIsNotInIdleStateAndCannotApply)
                    return
                }
            }
            else if (operationModel.operationId == "applyaudit" && (deptAllocateState != 2 && customerState !=2)) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotApplyingAndCannotApplyForAudit)
                return
            }
        }
        else if (moduleId == "dept_customer") {
            if (operationModel.operationId == "apply" && deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotAllocatedToTheDeptAndCannotApply)
                return
            }

            if (operationModel.operationId == "applyaudit" && (deptAllocateState !=3 || customerState !=2) ) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotApplyingAndCannotApplyForAudit)
                return
            }
        }

        // 申请了要去请选业务员
        if (operationModel.operationId == "apply" && ModuleHelper.existDeptCustomer && deptAllocateState == 1) {
            // When dept customers exist and deptAllocateState is 1, apply posts to the apply URL.
            // It first asks for a note when the account's applyNeedNote is set.
            if (LoginHelper.getAccountModel().applyNeedNote) {
                operationCustomerApplyAndAllocationOfPopupInputInfo(operationModel)
            }
            else {
                operationCustomerApplyAndAllocationMethod(operationModel)
            }
        }
        else {
            // Otherwise, applyaudit without an owner offers adopt or not-adopt. Any other case
            // first calls the validate-recover URL with ownerId set to the current account id for
            // apply, or to "[ownerId]" otherwise, and
            // ShowRecordActivityOperationApplyAndApplyAuditMethod1 handles the response.
            val ownerId = recordData.parseString("owner.id")
            if (operationModel.operationId == "applyaudit" && ownerId.isEmpty()) {
                // 申请审核时，当前无业务员，需要先给客户分配业务员，再往下走
                operationCustomerApplyAuditMethod(operationModel)
            }
            else {
                val waitDialog = WaitDialog.showProgressDialog(this, "")
                HttpRequestHelper.requestOfBgThreadPost(UrlHelper.publicCustomerValidateRecoverUrl
                        , mutableMapOf<String, Any>().apply {
                            if (operationModel.operationId == "apply") {
                                put("ownerId", LoginHelper.getAccountModel().id)
                            }
                            else {
                                put("ownerId", "[$ownerId]")
                            }
                            put("customers", "[" + recordData.parseString("id")  + "]")
                        }, ShowRecordActivityOperationApplyAndApplyAuditMethod1(this, waitDialog, operationModel))
            }
        }
    }

    // 分配
    internal fun operationAllocationMethod(operationModel: OperationModel) {
        // Allocation gates: customerState must be 1 or 4, public_customer with dept customers
        // needs deptAllocateState 1, and dept_customer needs deptAllocateState 3.
        val customerState = recordData.parseInt("customerState")
        val deptAllocateState = recordData.parseInt("deptAllocateState")
        if (customerState != 1 && customerState != 4) {
            Global.showMessage(LanguagesHelper.hintCustomerIsNotInIdleStateAndCannotApply)
            return
        }

        if (moduleId == "public_customer" && ModuleHelper.existDeptCustomer && deptAllocateState != 1) {
            Global.showMessage(LanguagesHelper.hintDeptAllocationIsNotInIdleStateAndCannotApply)
            return
        }

        if (moduleId == "dept_customer" && deptAllocateState != 3) {
            Global.showMessage(LanguagesHelper.hintCustomerIsNotAllocatedToTheDeptAndCannotApply)
            return
        }

        currentOperation = operationModel
        val moduleId: String
        val viewId: String
        // With dept customers and deptAllocateState 1 the target is a department; otherwise it is
        // an employee. The pick arrives in onActivityResult, where operation id "allocation"
        // routes it to operationSelectedRecordAllocationMethod.
        if (ModuleHelper.existDeptCustomer && deptAllocateState == 1) {
            moduleId = "dept"
            viewId = "deptMList"
        }
        else {
            moduleId = "employee"
            viewId = "employeeMList"
        }

        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_SELECT_RECORD)
    }

    // 收回
    internal fun operationRecoverMethod(operationModel: OperationModel) {
        // Recover is refused for an idle customer (customerState 1 or 4 while deptAllocateState is
        // 1) and for a customer being applied for (either state 2). For example, customerState 3
        // with deptAllocateState 1 can be recovered. Success reloads with the default type, which
        // clears currentOperation.
        val customerState = recordData.parseInt("customerState")
        val deptAllocateState = recordData.parseInt("deptAllocateState")
        if ((customerState == 1 || customerState == 4) && deptAllocateState == 1) {
            Global.showMessage(LanguagesHelper.hintCustomerIsInIdleStateAndCannotRecover)
            return
        }

        if (customerState == 2 || deptAllocateState == 2) {
            Global.showMessage(LanguagesHelper.hintCustomerIsApplyingAndCannotRecover)
            return
        }

        val url = UrlHelper.publicCustomerRecoverUrl
        val parameters = mutableMapOf<String, Any>().apply {
            put("customers", "[" + recordData.parseString("id") + "]")
            put("moduleId", ModuleHelper.getUnderLineModuleId(moduleId))
            if (enterMenuText.isNotEmpty()) {
                put("menuText", enterMenuText)
            }
            put("operationId", operationModel.id)
        }

        WaitDialog.showProgressDialog(this, "").run {
            HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, result ->
                dismiss()
                if (isSuccess && result.parseBoolean("success")) {
                    Global.showMessage(LanguagesHelper.hintOperationSuccess)
                    loadFormValues()
                }
                else {
                    val msg = result.parseString("msg")
                    Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
                }
            }
        }
    }

    // 修改申请
    internal fun operationDataModifyMethod(operationModel: OperationModel) {
        // Builds a data-modify form. The operation's view supplies the title and fields, and the
        // data_modify module's dataModifyMAdd view supplies its own fields.
        // moduleModel.setViewOfDataModify receives both before the form opens with the
        // "<small-hump id>MCDataModify" view and type 5. A missing operation view stops with a
        // hint.
        val viewModel = moduleModel?.getViewModel(operationModel.viewViewId)
        if (viewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        WaitDialog.showProgressDialog(this, "").also { waitDialog->
            ModuleHelper.getModule(this, "data_modify") { dataModifyModuleModel ->
                waitDialog.dismiss()

                val dataModifyFieldSetArray = dataModifyModuleModel?.getViewModel("dataModifyMAdd")?.fieldSet ?: emptyList()
                moduleModel?.setViewOfDataModify(viewModel.title, viewModel.fieldSet, dataModifyFieldSetArray)

                val viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MCDataModify"
                val url = UrlHelper.insertRecordUrl("dataModify")
                val parameters = mutableMapOf<String, Any>().apply {
                    put("objectId", recordData.parseString("id"))
                    put("dataModifyModuleId", moduleId)
                    put("moduleId", "data_modify")
                }

                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("FORM_VALUES", recordData.toString())
                intent.putExtra("ENTER_URL", url)
                intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
                intent.putExtra("FORM_OPERATION_TYPE", 5)
                intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
                intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
            }
        }
    }

    // 修改数据申请
    internal fun operationEditDataModifyMethod(operationModel: OperationModel) {
        // The target module comes from the record's module.moduleId, and the fields come from this
        // module's dataModifyMAdd view. OperationEditDataModifyMethod1 continues once that module
        // is loaded.
        val dataModifyFieldSetArray = moduleModel?.getViewModel("dataModifyMAdd")?.fieldSet ?: emptyList()
        val dataModifyModuleId = recordData.parseString("module.moduleId")
        if (dataModifyModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, dataModifyModuleId, OperationEditDataModifyMethod1(this, waitDialog, dataModifyModuleId, dataModifyFieldSetArray, operationModel))
    }

    // 新建，转换
    internal fun operationInsertAndCopyMethod(operationModel: OperationModel) {
        // Chooses the target module and view. With enableMobile they are the operation's own. For
        // follow, revisit, feedback and financeincome they are derived from the current module:
        // the module id plus a suffix, with view "<small-hump>MAdd". Fare operations use the fixed
        // fare claims module, and any other operation stops with a hint. For example, follow on
        // module customer targets customer_follow.
        var moduleId = ""
        var viewId = ""

        if (operationModel.enableMobile) {
            moduleId = operationModel.viewModuleId
            viewId = operationModel.viewViewId
        }
        //跟进
        else if (operationModel.operationId == "follow") {
            moduleId = "${this.moduleId}_follow"
            viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MAdd"
        }
        //回访
        else if (operationModel.operationId == "revisit") {
            moduleId = "${this.moduleId}_revisit"
            viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MAdd"
        }
        //反馈
        else if (operationModel.operationId == "feedback") {
            moduleId = "${this.moduleId}_feed_back"
            viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MAdd"
        }
        //回款
        else if (operationModel.operationId == "financeincome") {
            moduleId = "${this.moduleId}_income"
            viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MAdd"
        // 报销
        } else if (operationModel.operationId == "createfareclaims"  || operationModel.operationId == "fare" ) {
            moduleId = "fare_claims"
            viewId = "fareClaimsMAdd"
        }

        if (moduleId.isEmpty() || viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId) { moduleModel ->
            waitDialog.dismiss()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            if (moduleModel.containsView(viewId) != true) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            // Set only after the target is confirmed, so that loadOther can read viewModuleId when
            // the insert returns.
            currentOperation = operationModel
            val formValues: JSONObject
            // COPY starts from the base-info page's live values, or from recordData when there is
            // no such page, without id. Other inserts nest the current record under its small-hump
            // module id, then add module init values, operation init values, the fixed revisit and
            // fare fields, and OCR values last.
            if (operationModel.optType == OperationModel.OperationType.COPY) {
                formValues = (fragmentList.firstOrNull() as? ShowRecordBaseInfoFragment)?.getRealTimeFormValues() ?: recordData
                formValues.remove("id")
            }
            else {
                formValues = JSONObject().apply {
                    // 当前模块显示数据
                    putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(this@ShowRecordActivity.moduleId), recordData)
                    // 附加字段
                    this@ShowRecordActivity.moduleModel?.parseInitConditionsToInitValues(recordData)?.run {
                        this@apply.addAll(this)
                    }
                    // 操作所配置的初始参数
                    val initValues = operationModel.parseInitConditionsToInitValues(recordData)
                    if (initValues != null) {
                        addAll(initValues)
                    }

                    // 回访
                    if (operationModel.operationId == "revisit") {
                        putAnyOfCrude("revisitType", 6)
                    }

                    // 报销创建赋值明细
                    if (operationModel.operationId == "createfareclaims"  || operationModel.operationId == "fare") {
                        // A fare claim gets one detail row: the operation's init values when
                        // configured, otherwise the whole current record.
                        if(initValues != null)
                        {
                            putAnyOfCrude("detail",  listOf(initValues).toJSONArray())
                        }
                        else
                        {
                            putAnyOfCrude("detail",  listOf(recordData).toJSONArray())
                        }

                    }

                    // 如果是OCR操作还需要加上OCR数据
                    ocrInitValues?.run {
                        // OCR values are consumed here and cleared, so they apply to this one
                        // insert only.
                        this@apply.addAll(clone())
                        ocrInitValues = null
                    }
                }
            }

            val url = if (operationModel.submitUrl.isEmpty()) {
                ""
            }
            else {
                UrlHelper.getNormalUrl(operationModel.submitUrl)
            }

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", formValues.toString())
            intent.putExtra("ENTER_URL", url)
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
            // The result arrives as REQUEST_CODE_OPERATION_INSERT_RECORD, which reloads with type
            // 2 and refreshes the related item of the new record's module.
            startActivityForResult(intent, REQUEST_CODE_OPERATION_INSERT_RECORD)
        }
    }

    // OCR识别
    internal fun operationOCRMethod(operationModel: OperationModel) {
        // Offers camera or gallery. The camera target path is stored in ocrFilePath before
        // launching, and currentOperation is set only when PhotoHelper returns an intent.
        val sheetDialog = ActionSheetDialog2(this)
        sheetDialog.addAction(LanguagesHelper.sheetCamera) {
            val intent = PhotoHelper.goCamera(this@ShowRecordActivity, ExternalStorageHelper.createPhotoPath(this@ShowRecordActivity).also {
                ocrFilePath = it
            })
            intent?.run {
                currentOperation = operationModel
                startActivityForResult(this, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
            }
        }
        sheetDialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val intent = PhotoHelper.goAlbum(this@ShowRecordActivity)
            intent?.run {
                currentOperation = operationModel
                startActivityForResult(this, REQUEST_CODE_OCR_ACTION_GET_CONTENT)
            }
        }
        sheetDialog.show()
    }

    // 事项打开网页
    internal fun operationOutPageMethod(operationModel: OperationModel) {
        val submitUrl = operationModel.submitUrl
        if (submitUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }

        val parameters = operationModel.parseInitConditionsToParameters(recordData)

        // 拼接链接
        var url = submitUrl
        // Appends the operation's init parameters as a query string. With a=1 and b=2, "page"
        // becomes "page?a=1&b=2" and "page?x=1" becomes "page?x=1&a=1&b=2". With no parameters,
        // "page" stays "page" because the lone "?" is removed. Values are appended as they are.
        var isFirstParameter = !url.contains("?")
        // 以？或&开头
        url += if (isFirstParameter) "?" else "&"
        parameters.entries.forEach {
            url += "${it.key}=${it.value}&"
        }
        // 去掉最后一个&
        if (url.endsWith("&")) {
            url = url.removeSuffix("&")
        }
        // 如果没有初始参数，去掉?
        else if (url.endsWith("?")) {
            url = url.removeSuffix("?")
        }

        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", url)
        startActivity(intent)
    }

    // 外勤记录 签到退签离开抵达
    internal fun operationOutsideRecordMethod(operationModel: OperationModel) {
        // Operation ids signout, depart and reach pick their own outsite_record view and default
        // URL; anything else is a sign-on. A configured submitUrl replaces the default. The submit
        // parameters link the new outside record to this record under
        // UrlHelper.getModulePath(moduleId).
        val viewId = when (operationModel.operationId) {
            "signout" -> "outsiteRecordSignout"
            "depart" -> "outsiteRecordDepart"
            "reach" -> "outsiteRecordReach"
            else -> "outsiteRecordSignOn"
        }

        WaitDialog.showProgressDialog(this, "").also { waitDialog ->
            ModuleHelper.getModule(this, "outsite_record") { moduleModel ->
                waitDialog.dismiss()
                if (moduleModel == null) {
                    Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                    return@getModule
                }

                if (moduleModel.containsView(viewId) != true) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }

                // 获取提交地址
                val defaultUrl = when (operationModel.operationId) {
                    "signout" -> UrlHelper.insertSignOutRecordUrl(this@ShowRecordActivity.moduleId)
                    "depart" -> UrlHelper.insertDepartRecordUrl(this@ShowRecordActivity.moduleId)
                    "reach" -> UrlHelper.insertReachRecordUrl(this@ShowRecordActivity.moduleId)
                    else -> UrlHelper.insertSignOnRecordUrl(this@ShowRecordActivity.moduleId)
                }
                val submitUrl = if (operationModel.submitUrl.isNotEmpty()) {
                    UrlHelper.getNormalUrl(operationModel.submitUrl)
                }
                else {
                    defaultUrl
                }

                // 获取提交提交新增 Host
                val submitParameters = mutableMapOf<String, Any>().apply {
                    put(UrlHelper.getModulePath(this@ShowRecordActivity.moduleId), recordData.parseString("id"))
                }

                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", "outsite_record")
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("ENTER_URL", submitUrl)
                intent.putExtra("ENTER_SUBMIT_PARAMETERS", submitParameters.toJSONObject().toString())
                intent.putExtra("FORM_OPERATION_TYPE", 1)
                intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
                intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
            }
        }
    }


    // SK操作
    internal fun batchOperationSKMethod(operationModel: OperationModel, recordDataArr: List<JSONObject>) {
        // Adds one detail row per record from the operation's init values, or an empty object when
        // there are none. The form is started without a result, so this screen does not reload
        // afterwards. The menu text is the view title, not enterMenuText.
        val moduleId = operationModel.viewModuleId
        val viewId = operationModel.viewViewId
        val dataArr = mutableListOf<JSONObject>().apply {
            recordDataArr.forEach {
                // 所给的参数
                add(operationModel.parseInitConditionsToInitValues(it) ?: JSONObject())
            }
        }
        // 需要保存到detail
        val formValues = JSONObject().apply {
            putAny("detail", dataArr.toJSONArray())
        }

        val url = if (operationModel.submitUrl.isEmpty()) {
            ""
        }
        else {
            UrlHelper.getNormalUrl(operationModel.submitUrl)
        }

        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", formValues.toString())
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", viewModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
        startActivity(intent)
    }

    // 生成任务
    internal fun operationTaskMethod(operationModel: OperationModel) {
        val viewModuleId = operationModel.viewModuleId
        val viewViewId = operationModel.viewViewId

        if (viewModuleId.isEmpty() || viewViewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // The remaining quantity is num minus yzazrwnum. With 5 and 3, 2 remains and is passed to
        // the form as num; with 3 and 3, 0 remains and the operation is refused.
        val num = recordData.parseInt("num") - recordData.parseInt("yzazrwnum")
        if (num < 1) {
            Global.showMessage(LanguagesHelper.hintAlreadyBuiltInstallOrderAndCannotBuild)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, viewModuleId) { moduleModel ->
            waitDialog.dismiss()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            if (moduleModel.containsView(viewViewId) != true) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            val formValues = JSONObject().apply {
                putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(this@ShowRecordActivity.moduleId), recordData)
                this@ShowRecordActivity.moduleModel?.parseInitConditionsToInitValues(recordData)?.run {
                    this@apply.addAll(this)
                }
                operationModel.parseInitConditionsToInitValues(recordData)?.run {
                    this@apply.addAll(this)
                }
                // 可创建的服务单数量
                putAnyOfCrude("num", num)
            }

            val url = UrlHelper.operationDetailToTaskUrl
            val parameters = mutableMapOf<String, Any>().apply {
                put("installOrderDetail.id", recordData.parseString("id"))
            }

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", viewModuleId)
            intent.putExtra("VIEW_ID", viewViewId)
            intent.putExtra("FORM_VALUES", formValues.toString())
            intent.putExtra("ENTER_URL", url)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
            startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        }
    }

    // 审核
    internal fun operationReviewMethod(operationModel: OperationModel) {
        // A missing module or view falls back to review/reviewMAdd. The form gets the record
        // nested under its small-hump id plus init values, and it submits module.moduleId and
        // linkId pointing at this record.
        var moduleId = operationModel.viewModuleId
        var viewId = operationModel.viewViewId
        if (moduleId.isEmpty() || viewId.isEmpty()) {
            moduleId = "review"
            viewId = "reviewMAdd"
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId) { moduleModel ->
            waitDialog.dismiss()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            if (moduleModel.containsView(viewId) != true) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            val formValues = JSONObject().apply {
                putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(this@ShowRecordActivity.moduleId), recordData)
                this@ShowRecordActivity.moduleModel?.parseInitConditionsToInitValues(recordData)?.run {
                    this@apply.addAll(this)
                }
                operationModel.parseInitConditionsToInitValues(recordData)?.run {
                    this@apply.addAll(this)
                }
            }

            val url = if (operationModel.submitUrl.isEmpty()) {
                ""
            }
            else {
                UrlHelper.getNormalUrl(operationModel.submitUrl)
            }
            val submitParameters = mapOf(
                    "module.moduleId" to this@ShowRecordActivity.moduleId,
                    "linkId" to recordData.parseString("id")
            )

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", formValues.toString())
            intent.putExtra("ENTER_URL", url)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", submitParameters.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
            startActivityForResult(intent, REQUEST_CODE_UPDATE_FORM_VALUES)
        }
    }

    // 删除
    internal fun operationDeleteMethod(operationModel: OperationModel) {
        // Deletion runs only from the confirm button, in ShowRecordDeleteClickListener.
        val alertDialog = AlertDialog(this).builder()
                .setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindDeleteMessage)
        alertDialog.setNegativeButton(LanguagesHelper.remindCancel) {}
        alertDialog.setPositiveButton(LanguagesHelper.remindConfirm, ShowRecordDeleteClickListener(this, operationModel))
        alertDialog.show()
    }

    // 照片(外勤拍照)
    internal fun operationPhotographMethod(operationModel: OperationModel) {
        // Started without a result, so taking photos does not reload the record. ENTER_URL is
        // added only when submitUrl is configured.
        val intent = Intent(this, OutsideRecordPhotoListActivity::class.java)

        val url = if (operationModel.submitUrl.isEmpty()) {
            ""
        }
        else {
            UrlHelper.getNormalUrl(operationModel.submitUrl)
        }
        if (url.isNotEmpty()) {
            intent.putExtra("ENTER_URL", url)
        }

        intent.putExtra("HOST_MODULE_ID", moduleId)
        intent.putExtra("HOST_OBJECT_ID", recordData.parseString("id"))
        startActivity(intent)
    }

    // 查看对象
    internal fun operationLookObjectDataMethod(operationModel: OperationModel) {
        // The record's module.moduleId names the module to open, and
        // OperationLookObjectDataMethod1 receives it after loading.
        val dataModifyModuleId = recordData.parseString("module.moduleId")
        if (dataModifyModuleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, dataModifyModuleId, OperationLookObjectDataMethod1(this, waitDialog, dataModifyModuleId))
    }

    // 工作流流程图
    internal fun operationAuditProcessChartMethod(operationModel: OperationModel) {
        // Fetches workflow info for this record and passes the entire response as PROCESS_DATA. A
        // failure shows a hint.
        val url = UrlHelper.myTaskWFSearchProcessInstanceInfo
        val parameters = mutableMapOf<String, Any>().apply {
            put("id", recordData.parseString("id"))
            put("moduleId", ModuleHelper.getUnderLineModuleId(moduleId))
        }

        WaitDialog.showProgressDialog(this, "").run {
            HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccess, result ->
                dismiss()
                if (isSuccess && result.parseBoolean("success")) {
                    val intent = Intent(this@ShowRecordActivity, ShowAuditProcessActivity::class.java)
                    intent.putExtra("PROCESS_DATA", result.toString())
                    startActivity(intent)
                }
                else {
                    Global.showMessage(LanguagesHelper.hintFailedToGetAuditParam)
                }
            }
        }
    }

    // 获取地理位置
    internal fun operationLocationMethod(operationModel: OperationModel) {
        // currentOperation must be set for the REQUEST_CODE_OPERATION_LOCATION branch, which
        // confirms and submits the returned GEO_INFO.
        currentOperation = operationModel
        val intent = Intent(this, BaiduMapActivity::class.java)
        intent.putExtra("ENTER_WORK_TYPE", 3)
        startActivityForResult(intent, REQUEST_CODE_OPERATION_LOCATION)
    }

    // 提交地理位置
    private fun operationSubmitLocationMethod(operationModel: OperationModel, geoInfo: JSONObject) {
        val alertDialog = AlertDialog(this).builder()
                .setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindSubmitLocationMessage)
        alertDialog.setNegativeButton(LanguagesHelper.remindCancel) {}
        // The location is submitted only on confirm, by OperationSubmitLocationMethod2.
        alertDialog.setPositiveButton(LanguagesHelper.remindConfirm, OperationSubmitLocationMethod2(this, geoInfo))
        alertDialog.show()
    }

    // 跟踪路径
    internal fun operationTransportLocusMethod(operationModel: OperationModel) {
        // Loads transportState records for this record, unpaged and newest first. out_storage
        // links them by outStorage, and other modules by object_id. An empty result shows an
        // error; otherwise the points go to the map screen as TRANSPORT_LOCUS_DATA.
        val timeOrder = "DESC"
        val timeSort = "dateCreated"
        val isExcludeEmp = true
        val parameters = mutableMapOf<String, Any>()
        parameters["isPaging"] = false
        parameters["mainModuleId"] = moduleId
        parameters["order"] = timeOrder
        parameters["sort"] = timeSort
        parameters["isExcludeEmp"] = isExcludeEmp
        if (moduleId == "out_storage") {
            parameters["outStorage"] = recordData.parseString("id")
        }
        else {
            parameters["object_id"] = recordData.parseString("id")
        }

        WaitDialog.showProgressDialog(this, "").run {
            StoreHelper.loadData("transportState", parameters) { isSuccess, result ->
                dismiss()
                val dataArray = result.parseJSONArray("data")

                if (dataArray.length() == 0) {
                    Global.showMessage(LanguagesHelper.errorLoadTransportLocusFailure)
                }
                else {
                    val intent = Intent(this@ShowRecordActivity, BaiduMapActivity::class.java)
                    intent.putExtra("ENTER_WORK_TYPE", 2)
                    intent.putExtra("TRANSPORT_LOCUS_DATA", dataArray.toString())
                    startActivity(intent)
                }
            }
        }
    }

    // 视图
    internal fun operationViewMethod(moduleId: String, isView: Boolean = true) {
        // 请求数据转化，所以去掉分享
        val removeShareModuleId = moduleId.replace("_share", "")
        // For example, "customer_share" becomes "customer", and with a small-hump id of customer
        // the view is customerMview, or customerMedit when isView is false. The id is read from
        // the record's nested object under the small-hump id, so the record must embed that
        // object.
        val realModuleId = ModuleHelper.getSmallHumpModuleId(removeShareModuleId)
        var realViewId = "${realModuleId}Mview"
        if (isView == false) {
            realViewId = "${realModuleId}Medit"
        }

        val url = UrlHelper.getRecordUrl(realModuleId)
        val id = recordData.parseJSONObject(realModuleId).parseString("id")
        val parameters = mutableMapOf<String, Any>().apply {
            put("moduleId", realModuleId)
            put("id", id)
            put("isMobile", true)
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters, ShowRecordActivityOperationViewCallback(this, waitDialog, realModuleId, realViewId, isView))
    }

    // 关联视图
    internal fun operationLinkViewMethod(operationModel: OperationModel) {
        // Both the record's linkId and its module.moduleId are required; they are passed on as the
        // view id and the module id.
        val viewId = recordData.parseString("linkId")
        val moduleId = recordData.parseString("module.moduleId")
        if (viewId.isEmpty() || moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId, OperationLinkViewMethod1(this, waitDialog, moduleId, viewId))
    }

    // 打印模板
    internal fun operationPrintModelMethod(operationModel: OperationModel) {
        // The title is the record's name, falling back to subject. The three listed export ids
        // also pass the operation text as the title and the operation's submitUrl as the file URL.
        var subject = recordData.parseString("name")
        if (subject.isEmpty()) {
            subject = recordData.parseString("subject")
        }
        val objectId = recordData.parseString("id")
        val intent = Intent(this, PrintModelActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("OBJECT_ID", objectId)
        intent.putExtra("OBJECT_NAME", subject)

        val specialPrintOperationIdArr = listOf(
                "exportbjdc",
                "exportnbbj",
                "exportpjqd"
        )
        if (specialPrintOperationIdArr.contains(operationModel.operationId)) {
            intent.putExtra("ENTER_TITLE", operationModel.text)
            val url = UrlHelper.getNormalUrl(operationModel.submitUrl)
            intent.putExtra("ENTER_GET_FILE_URL", url)
        }

        startActivity(intent)
    }

    // 评论
    internal fun operationCommentListMethod(operationModel: OperationModel) {}

    // 分享
    internal fun operationShareMethod(operationModel: OperationModel) {}

    // Callback
    // 选择记录(转移 分配)
    private fun operationSelectedRecordMethod(operationModel: OperationModel, data: JSONObject) {
        // Only transfer and allocate have a target URL; any other id returns without a request.
        val actionUrl = if (operationModel.operationId == "transfer") {
            UrlHelper.transferUrl(moduleId)
        }
        else if (operationModel.operationId == "allocate") {
            UrlHelper.allocateUrl(moduleId)
        }
        else {
            ""
        }

        if (actionUrl.isEmpty()) {
            return
        }

        val parameters = mutableMapOf<String, Any>()
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)

        if (enterMenuText.isNotEmpty()) {
            parameters["menuText"] = enterMenuText
        }

        parameters["operationId"] = operationModel.id
        // A transfer in dept_customer sends the customer id list and the selected department as
        // deptId. Other transfers and allocate send the record id and the selected owner. Success
        // reloads with the default type, which ends the operation.
        if (operationModel.operationId == "transfer") {
            if (this.moduleId == "dept_customer") {
                parameters["customers"] = "[" + recordData.parseString("id") + "]"
                parameters["deptId"] = data.parseString("id")
            }
            else {
                parameters["id"] = recordData.parseString("id")
                parameters["owner"] = data.parseString("id")
            }
        }
        else if (operationModel.operationId == "allocate") {
            parameters["id"] = recordData.parseString("id")
            parameters["owner"] = data.parseString("id")
        }


        WaitDialog.showProgressDialog(this, "").run {
            HttpRequestHelper.requestOfBgThreadPost(actionUrl, parameters) { isSuccess, result ->
                dismiss()
                if (isSuccess && result.parseBoolean("success")) {
                    Global.showMessage(LanguagesHelper.hintOperationSuccess)
                    loadFormValues()
                }
                else {
                    val msg = result.parseString("msg")
                    Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
                }
            }
        }
    }

    // 分配(公海 部门选择客户)
    private fun operationSelectedRecordAllocationMethod(operationModel: OperationModel, data: JSONObject) {
        // With deptAllocateState 1, the record goes straight to the allocation URL with the
        // selected id as owner. Otherwise validate-recover is called first with the selected
        // owner, and OperationSelectedRecordAllocationMethod1 continues from there.
        val deptAllocateState = recordData.parseInt("deptAllocateState")
        if (deptAllocateState == 1) {
            operationCustomerApplyAndAllocationMethod(operationModel, data)

        }
        else {
            val allocateUrl = UrlHelper.publicCustomerValidateRecoverUrl
            val parameters = mutableMapOf<String, Any>()
            parameters["ownerId"] = data.parseString("id")
            parameters["customers"] = "[" + recordData.parseString("id") + "]"
            WaitDialog.showProgressDialog(this, "").run {
                HttpRequestHelper.requestOfBgThreadPost(allocateUrl
                        , parameters, OperationSelectedRecordAllocationMethod1(this@ShowRecordActivity, this, operationModel, data))
            }
        }
    }

    // 申请 分配 弹出信息
    internal fun operationCustomerApplyAndAllocationOfPopupInputInfo(operationModel: OperationModel) {
        // The popup is built, bound and given its model only on first use. Later calls just show
        // it again, with the first operation's model and submit handler. Submitted items become
        // parameters: type 1 as text and others as a JSON array string, for example applyNote
        // "urgent".
        if (popupInputInfoView == null) {
            var popupInputInfoView = PopupInputInfoView(this)
            this.popupInputInfoView = popupInputInfoView
            popupInputInfoView.bindSubmit { model ->
                val parameters = mutableMapOf<String, Any>()
                model.itemArray.forEach { item->
                    if (item.type == 1) {
                        parameters[item.name] = item.valueText
                    }
                    else {
                        parameters[item.name] = item.valueJSONArray.toJSONArray().toString()
                    }
                }

                operationCustomerApplyAndAllocationMethod(operationModel, null, parameters)
            }

            val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            contentLayout?.addView(popupInputInfoView, layoutParams)

            val model = PopupInputInfoModel(operationModel.text, listOf(PopupInputInfoItemModel(LanguagesHelper.uiFormApplyReason, "applyNote", 1)))
            this.popupInputInfoView?.setModel(model)
        }
        popupInputInfoView?.visibility = View.VISIBLE
    }

    // 申请 分配
    internal fun operationCustomerApplyAndAllocationMethod(operationModel: OperationModel, data: JSONObject? = null, parameters: Map<String, Any>? = null) {
        // apply posts to the apply URL, and anything else posts to the allocation URL. ownerId is
        // sent only for "allocation". Extra parameters go in last and override base keys with the
        // same name.
        val isApply = operationModel.operationId == "apply"

        val submitUrl = if (isApply) {
            UrlHelper.publicCustomerApplyUrl
        }
        else {
            UrlHelper.publicCustomerAllocationUrl
        }

        val submitParameters = mutableMapOf<String, Any>().apply {
            if (operationModel.operationId == "allocation") {
                put("ownerId", data?.parseString("id") ?: "")
            }
            put("customers", "[" + recordData.parseString("id") + "]")
            put("moduleId", ModuleHelper.getUnderLineModuleId(moduleId))
            if (enterMenuText.isNotEmpty()) {
                put("menuText", enterMenuText)
            }
            put("operationId", operationModel.id)

            if (parameters != null) {
                mutableMapOf<String, Any>().apply {
                    this.putAll(parameters)
                }.also { submitParameters->
                    submitParameters.forEach {
                        put(it.key, it.value)
                    }
                }
            }
        }

        WaitDialog.showProgressDialog(this, "").also { waitDialog->
            HttpRequestHelper.requestOfBgThreadPost(submitUrl, submitParameters) { isSuccess, result ->
                waitDialog.dismiss()
                if (isSuccess && result.parseBoolean("success")) {
                    Global.showMessage(LanguagesHelper.hintOperationSuccess)
                    loadFormValues()
                }
                else {
                    val msg = result.parseString("msg")
                    Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
                }
            }
        }
    }

    // 申请审核 采纳不采纳
    internal fun operationCustomerApplyAuditMethod(operationModel: OperationModel) {
        // Adopt and not-adopt are each handled by their own listener object, created with this
        // operation.
        var actionSheet = ActionSheetDialog2(this)
        actionSheet.addAction(LanguagesHelper.sheetAdopt, OperationCustomerApplyAuditMethod1(this, operationModel))
        actionSheet.addAction(LanguagesHelper.sheetNotAdopt, OperationCustomerApplyAuditMethod2(this, operationModel))
        actionSheet.show()
    }

}
