/*
 * Runs the account tab: a header showing the employee's avatar, name, gender and location sits
 * over a menu list whose rows open screens or run actions. Creating the header loads the employee
 * record, which fills the header and is cached for the read-only info form. An avatar change
 * passes a permission check, then the camera or picker result, compression, upload and an employee
 * update, and finally reloads the record. Once fine location is held, tracking starts with work
 * ranges fetched from the server, and event-bus location updates reach the header until onDestroy.
 * The offline download fetches module ids and refreshes one local SQLite table per list view.
 */
package com.talvidor.crmv.fragment

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.PermissionChecker
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.FeedbackActivity
import com.talvidor.crmv.activity.FormActivity
import com.talvidor.crmv.activity.MainActivity
import com.talvidor.crmv.activity.MyFileActivity
import com.talvidor.crmv.activity.SystemSettingActivity
import com.talvidor.crmv.activity.UploadRecordActivity
import com.talvidor.crmv.activity.VersionInfoActivity
import com.talvidor.crmv.activity.WebViewActivity
import com.talvidor.crmv.adapter.MineListAdapter
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.BadgerManager
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.MineListItemModel
import com.talvidor.crmv.viewModels.MineListItemSplitStyle
import com.talvidor.crmv.viewModels.MineListItemType
import com.talvidor.crmv.views.MineHeaderView
import com.talvidor.crmv.widget.SheetDialog
import com.talvidor.crmv.widget.WaitDialog

import java.io.File

import org.json.JSONObject

class MineFragment: Fragment() {

    /**
     * Kept across view recreations, so getItemList runs once per fragment instance and the rows
     * reflect the account flags as they were at that time.
     */
    private var listAdapter: MineListAdapter? = null
    /**
     * Filled by loadMineData (avatar or gender, then name) and by eventHandler (location); every
     * use is a safe call, so updates made before a header exists are dropped.
     */
    internal var headerView: MineHeaderView? = null

    private var titleTextView: TextView? = null

    private var listView: ListView? = null

    /**
     * The last employee record that loaded successfully; mineInfoEvent passes it as the form
     * values, and a failed reload leaves it unchanged.
     */
    private var mineData: JSONObject? = null
    /**
     * Set by openCamera before the camera starts; onActivityResult reads the captured image from
     * this path rather than from the returned intent.
     */
    private var photographFilePath: File? = null

    private var eventService: EventBusService? = null
    /**
     * Both layouts are shown while a permission request is pending and hidden in
     * onRequestPermissionsResult: tanchuang for location, and tanchuang1, with the tcText1 text,
     * for camera or album.
     */
    private var tanchuang: RelativeLayout? = null
    private var tanchuang1: RelativeLayout? = null
    private var tcText1: TextView? = null

    /**
     * Bound to the header avatar in initHeaderView. The camera and album actions go through
     * applyWritePermission. Clearing sends an empty extendDocFile1 and blanks the header avatar
     * only after the server confirms the update.
     */
    private val avatarClickHandler = fun() {
        SheetDialog(activity!!).apply {
            this.addAction("拍照") { applyWritePermission(OPEN_CAMERA) { openCamera() } }
            this.addAction("相册") { applyWritePermission(OPEN_ALBUM) { openAlbum() } }
            this.addAction("清空头像") {
                updateEmployee(mapOf("extendDocFile1" to "")) { success ->
                    if (success) {
                        Global.showMessage(LanguagesHelper.normalClearSuccess)
                        headerView?.setAvatar("")
                    } else {
                        Global.showMessage(LanguagesHelper.normalClearFailure)
                    }
                }
            }
        }.show()
    }

    //拍照
    internal fun openCamera() {
        // The path has to be stored before launching, because onActivityResult needs it to find
        // the photo.
        photographFilePath = ExternalStorageHelper.createPhotoPath(activity!!)
        // With no camera app to answer there is no intent, and nothing is started.
        PhotoHelper.goCamera(activity!!, photographFilePath!!)?.let { startActivityForResult(it, REQUEST_CODE_ACTION_IMAGE_CAPTURE) }
    }

    //相册
    internal fun openAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply { this.type = "image/*" }
        startActivityForResult(intent, REQUEST_CODE_ACTION_GET_CONTENT)
    }

    /**
     * Runs target at once when the permission is already held or the device is below Android M.
     * Otherwise it requests the permission, and target runs later only if
     * onRequestPermissionsResult sees a grant for the same request code. OPEN_CAMERA maps to
     * CAMERA; OPEN_ALBUM and any other code map to WRITE_EXTERNAL_STORAGE.
     */
    internal fun applyWritePermission(requestCode: Int, target: (() -> Unit)) {
         val permissions = when (requestCode) {
            OPEN_ALBUM -> listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            OPEN_CAMERA -> listOf(android.Manifest.permission.CAMERA)
            else -> listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each list holds a single permission, so checking first() covers it.
            if (ContextCompat.checkSelfPermission(context!!, permissions.first()) == PERMISSION_GRANTED) {
                target()
            } else {
                // The explanation text is set before the system dialog appears, and its layout
                // stays visible until the result arrives.
                if (requestCode==OPEN_CAMERA) {
                    tcText1?.text="相机权限使用说明："+"用于您拍照上传头像"
                    requestPermissions(arrayOf(android.Manifest.permission.CAMERA), requestCode)
                }
                else if (requestCode==OPEN_ALBUM){
                    tcText1?.text="相册权限使用说明："+"用于您从相册选择图片上传头像"
                    requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
                }
                tanchuang1?.visibility = View.VISIBLE
            }
        } else {
            target()
        }
    }

    /**
     * Narrows the platform's nullable context; any call while the fragment is not attached throws
     * NullPointerException.
     */
    override fun getContext(): Context = super.getContext()!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Location is neither requested nor tracked while LoginHelper.tiyan is set; logoutEvent
        // clears it.
        if (!LoginHelper.tiyan)
            requestLoction()

        // Registered here and unregistered in onDestroy, so location events reach the header for
        // the whole fragment lifetime, including while its view is destroyed.
        this.eventService = EventBusService(eventHandler).apply {
            this.register()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both explanation layouts are hidden whatever the outcome or the request code.
        tanchuang?.visibility = View.GONE
        tanchuang1?.visibility = View.GONE
        when(requestCode) {
            // Code 0 is the location request made in requestLoction; only a grant starts tracking.
            0 -> if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                initLocusAbility()
            } else {
                Global.showMessage("您拒绝了获取您当前的位置")
            }
            // A grant needs no follow-up here; only a denial is reported.
            WRITE_EXTERNAL_STORAGE -> grantResults.permissionHint("没有读写权限") {  }
            OPEN_CAMERA -> grantResults.permissionHint("没有拍照权限") { openCamera() }
            OPEN_ALBUM -> grantResults.permissionHint("没有打开相册权限") { openAlbum() }
        }
    }

    /**
     * An empty result array counts as a denial. Target runs only if the first result is granted;
     * otherwise msg is shown as a short toast.
     */
    private fun IntArray.permissionHint(msg: String, target: (() -> Unit)) {
        when(this.isNotEmpty() && this[0] == PERMISSION_GRANTED) {
            true -> target()
            else -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_mine, container, false)

        // Views are bound first because initTitleView and initListView reach them through safe
        // calls that would otherwise do nothing.
        initInjectViews(root)
        initTitleView()
        initListView()

        return root
    }

    private fun initInjectViews(root: View) {
        this.titleTextView = root.findViewById<View>(R.id.title_text_view) as? TextView

        this.listView = root.findViewById<View>(R.id.list_view) as? ListView
        this.tanchuang = root.findViewById<RelativeLayout>(R.id.tanchuang)
        this.tanchuang1 = root.findViewById<RelativeLayout>(R.id.tanchuang1)
        this.tcText1 = root.findViewById<TextView>(R.id.tcText1)
    }

    private fun initTitleView() {
        this.titleTextView?.text = LanguagesHelper.uiTabBarMineTitle
    }

    /**
     * The adapter is built once per fragment instance and reused when the view is recreated; the
     * header is rebuilt if it is still attached to an old list. The added header takes list
     * position 0, which shifts every adapter item down by one.
     */
    private fun initListView() {
        if(headerView == null || headerView?.parent != null) { initHeaderView() }
        this.listView?.addHeaderView(headerView)

        if(listAdapter == null) { this.listAdapter = MineListAdapter(context, this.getItemList()) }
        this.listView?.adapter = listAdapter

        this.listView?.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if(position == 0) {
                    return
                }
                val itemModel = listAdapter?.getItem(position - 1) ?: return

                when(itemModel.itemType) {
                    MineListItemType.MINE_INFO -> { mineInfoEvent() }
                    MineListItemType.MY_FILE -> { myFileEvent() }
                    MineListItemType.SECURE_CENTER -> { secureCenterEvent() }
                    MineListItemType.ABOUT_US -> { aboutUsEvent() }
                    MineListItemType.FEEDBACK -> { feedbackEvent() }
                    MineListItemType.SYSTEM_SETTING -> { systemSettingEvent() }
                    MineListItemType.VERSION_INFO -> { versionInfoEvent() }
                    MineListItemType.OFFLINEDOWN -> { loadOffLineData() }
                    MineListItemType.OFFLINEUP -> { goOffLineVC()}
                    MineListItemType.LOGOUT -> { logoutEvent() }
                    else -> {}
                }
            }
        }
    }

    /**
     * Each new header gets the avatar handler and triggers a fresh employee load, which shows a
     * wait dialog while it runs.
     */
    private fun initHeaderView() {
        headerView = MineHeaderView(context)

        headerView?.bindAvatarClick(avatarClickHandler)

        // Employee data is loaded whenever the header is created; the avatar upload
        // reloads it later.
        loadMineData { }
    }

    private fun requestLoction() {
        // Accounts without isLocus never see the location prompt or get the tracking service.
        if(!LoginHelper.accountModel.isLocus) { return }
        // Without fine location, tanchuang is shown and request code 0 is used, which
        // onRequestPermissionsResult routes back to initLocusAbility.
        if (PermissionChecker.checkSelfPermission(activity!!, android.Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            tanchuang?.visibility = View.VISIBLE
            requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 0)
        } else {
            initLocusAbility()
        }
    }

    private fun initLocusAbility() {
        // The callback acts only when the request succeeds and the body's success flag is true;
        // the data array becomes the service extra.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.locusWorkRangeUrl,null) { isSuccess, result ->
            if (isSuccess && result.parseBoolean("success")) {
                val workArray = result.parseJSONArray("data")
                // Hands the service start to the UI thread; if the fragment has no activity by
                // then, nothing is posted.
                activity?.runOnUiThread(LocusAbilityRunnable(this, workArray))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only RESULT_OK with a recorded path uploads; a cancelled capture leaves the avatar
            // unchanged.
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                val filePath = photographFilePath?.absolutePath
                if (resultCode == RESULT_OK && filePath != null) {
                    val path = FileHelper.compressImage(activity!!, filePath)
                    uploadAvatar(path)
                }
            }
            REQUEST_CODE_ACTION_GET_CONTENT -> {
                val uri = data?.data
                if (resultCode == RESULT_OK && uri != null) {
                    // The picked URI is first saved to a local file; if saveImage returns null,
                    // the pick is dropped without a message.
                    val path = PhotoHelper.saveImage(activity!!, uri)
                    path?.apply {
                        uploadAvatar(FileHelper.compressImage(activity!!,this))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with register in onCreate, so the handler stops receiving events once the fragment
        // is gone.
        eventService?.unregister()
    }

    /**
     * Rows are listed top to bottom, and the split style marks each row's place in its group.
     * EMPTY rows carry no title or icon and do nothing when tapped.
     */
    private fun getItemList() = ArrayList<MineListItemModel>().apply {
        this.add(MineListItemModel(LanguagesHelper.uiMineMineInfo, R.mipmap.mine_mine, MineListItemSplitStyle.MIDDLE, MineListItemType.MINE_INFO))
        this.add(MineListItemModel(LanguagesHelper.uiMineMineFiles, R.mipmap.my_my_files, MineListItemSplitStyle.MIDDLE, MineListItemType.MY_FILE))
        if (LoginHelper.accountModel.appAboutUs.isNotEmpty() &&
            !LoginHelper.accountModel.appAboutUs.startsWith("http://") &&
            !LoginHelper.accountModel.appAboutUs.startsWith("https://")) {
            this.add(MineListItemModel(LanguagesHelper.uiMineSecureCenter, R.mipmap.mine_secure_center, MineListItemSplitStyle.BOTTOM, MineListItemType.SECURE_CENTER))
        } else {
            this.add(MineListItemModel(LanguagesHelper.uiMineSecureCenter, R.mipmap.mine_secure_center, MineListItemSplitStyle.MIDDLE, MineListItemType.SECURE_CENTER))
            this.add(MineListItemModel(LanguagesHelper.uiMineAboutUs, R.mipmap.mine_about_us, MineListItemSplitStyle.BOTTOM, MineListItemType.ABOUT_US))
        }
        this.add(MineListItemModel("", 0, MineListItemSplitStyle.SINGLE, MineListItemType.EMPTY))
        this.add(MineListItemModel(LanguagesHelper.uiMineFeedback, R.mipmap.mine_compline, MineListItemSplitStyle.TOP, MineListItemType.FEEDBACK))
        this.add(MineListItemModel(LanguagesHelper.uiMineSystemSetting, R.mipmap.mine_design, MineListItemSplitStyle.MIDDLE, MineListItemType.SYSTEM_SETTING))
        this.add(MineListItemModel(LanguagesHelper.uiMineVersionInfo, R.mipmap.mine_message, MineListItemSplitStyle.BOTTOM, MineListItemType.VERSION_INFO))
        this.add(MineListItemModel("", 0, MineListItemSplitStyle.SINGLE, MineListItemType.EMPTY))
        // The two offline rows and their spacer appear only for offline-enabled accounts.
        if(LoginHelper.accountModel.isOffline) {
            this.add(MineListItemModel("离线数据下载", R.mipmap.data_down, MineListItemSplitStyle.BOTTOM, MineListItemType.OFFLINEDOWN))
            this.add(MineListItemModel("离线单据上传", R.mipmap.data_up, MineListItemSplitStyle.BOTTOM, MineListItemType.OFFLINEUP))
            this.add(MineListItemModel("", 0, MineListItemSplitStyle.SINGLE, MineListItemType.EMPTY))
        }
        // Only the label differs for this user id; the row type stays LOGOUT and runs the same
        // logoutEvent.
        if(LoginHelper.accountModel.userId=="xst2"){
            this.add(MineListItemModel("注销账号", R.mipmap.mine_quit, MineListItemSplitStyle.SINGLE, MineListItemType.LOGOUT))
        }else {
            this.add(MineListItemModel(LanguagesHelper.uiMineLogout, R.mipmap.mine_quit, MineListItemSplitStyle.SINGLE, MineListItemType.LOGOUT))
        }
        this.add(MineListItemModel("", 0, MineListItemSplitStyle.SINGLE, MineListItemType.EMPTY))
    }

    /**
     * Shows a wait dialog while the record for the logged-in account id loads. On success the
     * record is cached and passed to response before the header is filled. On failure response
     * gets an empty JSONObject, and the header and cache keep their old values.
     */
    internal fun loadMineData(response: ((JSONObject) -> Unit)) {
        val mWaitDialog = WaitDialog.showProgressDialog(context, "")
        StoreHelper.loadDataById("employee", LoginHelper.accountModel.id.toString()) { isSuccess, result ->
            mWaitDialog.dismiss()
            if(isSuccess) {
                mineData = result
                response(result)
                // extendDocFile1 holds a JSON array of file objects. Only the first entry's name
                // is used, turned into a full address by UrlHelper.getFileAddress; with no entries
                // the header falls back to setGender.
                val array = result.parseString("extendDocFile1").toJSONArray().toJSONList()
                if(array.isNotEmpty()) {
                    val url = UrlHelper.getFileAddress(array[0].parseString("name"))
                    headerView?.setAvatar(url)
                } else {
                    val gender = result.parseInt("gender")
                    headerView?.setGender(gender)
                }
                val name = result.parseString("name")
                headerView?.setName(name)
            } else {
                response(JSONObject())
            }
        }
    }

    private fun test_push(){
        val intent= context.packageManager.getLaunchIntentForPackage("com.qilin.crmv")
        intent?.putExtra("auth","sdfgsdfg")
        intent?.putExtra("time","123123")
        startActivity(intent)
    }
    /**
     * Opens the employee form read-only with the cached record. It first checks that the employee
     * module is configured and has the employeeMView view, and each failed check shows its own
     * message. If no record has loaded yet, the form values extra is null.
     */
    private fun mineInfoEvent() {
        val mWaitDialog = WaitDialog.showProgressDialog(activity, "")
        val viewId = "employeeMView"
        val moduleId = "employee"
        ModuleHelper.getModule(context, moduleId) { moduleModel ->
            mWaitDialog.dismiss()

            if(moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            } else if(!moduleModel.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            } else {
                val intent = Intent(activity, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("FORM_VALUES", this.mineData?.toString())
                intent.putExtra("ENTER_TITLE", LanguagesHelper.uiMineMineInfo)
                intent.putExtra("IS_DISABLE_OPERATION", true)
                startActivity(intent)
            }
        }

    }

    private fun myFileEvent() {
        val intent = Intent(activity, MyFileActivity::class.java)
        startActivity(intent)
    }

    /**
     * Opens the same settings activity as systemSettingEvent, but with SETTING_TYPE 2 instead of
     * 1.
     */
    private fun secureCenterEvent() {
        val intent = Intent(activity, SystemSettingActivity::class.java)
        intent.putExtra("SETTING_TYPE", 2)
        startActivity(intent)
    }

    private fun aboutUsEvent() {
        // The about row exists only when appAboutUs is empty or an http(s) URL, so the page shown
        // is either the built-in one or that URL.
        val url = if(LoginHelper.accountModel.appAboutUs.isEmpty()) {
            "http://www.vendor.example/weixin2/about_01.html"
        } else {
            LoginHelper.accountModel.appAboutUs
        }
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", url)
        startActivity(intent)
    }

    private fun feedbackEvent() {
        val intent = Intent(context, FeedbackActivity::class.java)
        startActivity(intent)
    }

    private fun systemSettingEvent() {
        val intent = Intent(context, SystemSettingActivity::class.java)
        intent.putExtra("SETTING_TYPE", 1)
        startActivity(intent)
    }

    //拿到离线配置的模块名，得到详细模块配置
    private fun loadOffLineData(){
        // The dialog covers only the module id request; it is dismissed before the per-module
        // loads start.
        val mWaitDialog=WaitDialog(context,"")
        mWaitDialog.show()
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getinOfflineModule,null){
            success,result ->
            mWaitDialog.dismiss()
            if(success&&result.parseBoolean("success")){
                val data=result.parseJSONArray("data").toStringList()
                var loadedCount=0
                // The raw id array is stored before any module loads, so it is saved even if every
                // module later fails.
                SharedPreferencesHelper.putOfflineModule(context,result.parseJSONArray("data").toString())
                // Each module's configuration arrives through its own callback, so the modules can
                // finish in any order.
                data.forEach{ moduleId ->
                    ModuleHelper.getModule(context,moduleId){ moduleModel ->
                        if (moduleModel == null) {
                            Global.showMessage("模块ID为$moduleId"+"的模块配置信息加载失败")
                        } else {
                            // The list view id is the small-hump module id plus mlist;
                            // loadListData also uses it as the local table name.
                            val viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mlist"
                            if (!moduleModel.containsView(viewId)) {
                                Global.showMessage("视图ID为$viewId"+"的模块配置信息加载失败")
                            } else {
                                val viewModel=moduleModel.getViewModel(viewId)
                                if(viewModel==null){
                                    Global.showMessage("视图ID为$viewId"+"的模块配置信息加载失败")
                                }else {
                                    // The MView form's field set is used only for knowledge photo
                                    // fields and may be null.
                                    val formViewModel = moduleModel.getViewModel(ModuleHelper.getSmallHumpModuleId(moduleId) + "MView")
                                    // Counts modules that passed every check; the one that brings
                                    // the count to data.size gets -1 instead. With three ids, for
                                    // example, the calls receive 1, 2 and -1. If any module fails
                                    // a check, no call receives -1 and the finished message never
                                    // appears.
                                    loadedCount++
                                    if (loadedCount == data.size) {
                                        loadedCount = -1
                                    }
                                    loadListData(viewModel, viewId, moduleModel.moduleId, loadedCount, formViewModel?.fieldSet)
                                }
                            }
                        }

                    }
                }
            }else{
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            }
        }
    }
    //查询到列表数据后，建表插入数组
    internal fun loadListData(viewModel: ViewModel?, tableName:String, modelId:String, number:Int, mviewFieldSet: List<JSONObject>? = listOf()) {
        // Creates a table named after the lowercased tableName if it is missing, fetches all
        // records for the module and replaces the table's contents with them. A number of -1 shows
        // the finished message once those records arrive. For the knowledge module only,
        // photoField collects the names of photoPanel fields whose files are then downloaded.
        val photoField:MutableList<String> =ArrayList()//需要拿出来处理的字段名
        if(modelId=="knowledge"){ //知识库单独处理下照片数据
                mviewFieldSet?.apply {
                    this.forEach{
                        if(it.parseString("xtype")=="photoPanel"){
                           photoField.add(it.parseString("name"))
                        }
                    }
                }
        }
        SQLManger.initCreateTable(context)
        // The id column uses AUTOINCREMENT, which gives the table an sqlite_sequence entry that
        // can be reset after clearing.
        val createSql = StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ${tableName.lowercase()}(")
                .append("id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,")
                .append("key TEXT,")
                .append("data TEXT,")
                .append("total TEXT,")
                .append("summary TEXT,")
                .append("recordId TEXT NOT NULL)")
        val isCreateSuccess = SQLManger.creatTable(createSql.toString())
        if(!isCreateSuccess) {
            Global.showMessage("创表失败")
           return
        }
        // The view's recordsUrl wins when set; otherwise the module's default record URL is used.
        val recordUrl = if(viewModel?.recordsUrl.isNullOrEmpty()) "" else UrlHelper.getNormalUrl(viewModel?.recordsUrl.orEmpty())
        val requestUrl=if(recordUrl.isEmpty()){
                UrlHelper.getRecordUrl(modelId)
        } else{ recordUrl}
        val map = getSearchParameters(modelId,viewModel)

        HttpRequestHelper.requestOfBgThreadPost(requestUrl, map){
            success,result ->
            if(success&&result.parseBoolean("success")){
                // Old rows are removed only after a successful fetch, so a failed request leaves
                // the previous offline data in place; insertion runs even if the delete fails.
                val deleteSql="delete from ${tableName.lowercase()}"
                if(SQLManger.goExecSQL(deleteSql)){
                    // Resetting the sequence makes the ids of the new rows start again from 1.
                    val resetSequenceSql="update sqlite_sequence SET seq = 0 where name ='${tableName.lowercase()}'"
                    if(SQLManger.goExecSQL(resetSequenceSql)){
                        print("清空啦")
                    }

                }
                val total=result.parseString("total")
                val summary=result.parseJSONArray("summary").toJSONList().toString()
                val dataJSONArray = result.parseJSONArray("data").toJSONList()
                // viewModel has to be non-null here; loadOffLineData passes only views it has
                // checked.
                SQLManger.batchInsertListData(dataJSONArray,total,summary,tableName,viewModel!!.fieldSet)
                if(number==-1) {
                    Global.showMessage("数据下载完毕")
                }
                if(photoField.isNotEmpty()){ //下载文件
                    dataJSONArray.forEach{
                        record -> photoField.forEach {
                        field ->  record.parseString(field).toJSONArray().toJSONList().apply{
                            if(this.isNotEmpty()){
                                for(file in this){
                                    val url = file.parseString("name")
                                    // The stored name is a relative path. For upload/img/a.jpg the
                                    // local file is a.jpg in the knowledge folder, and the remote
                                    // address is fileAddress/upload/img/a.jpg. Files with the same
                                    // last segment share a local path.
                                    val names: List<String> = url.split("/")
                                    val createpath: String
                                    val imageName = names.last()
                                    val filepath = ExternalStorageHelper.createKnowledgeFilePath(context,imageName)
                                    createpath = filepath.absolutePath
                                    val remoteUrl: String = UrlHelper.fileAddress + "/" + url //拼接远程路径

                                    // The empty callback ignores each download's outcome.
                                    HttpRequestHelper.downloadFile(remoteUrl,createpath){ }
                                }
                            }
                        }
                    }
                    }
                }
            }else{
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            }
        }
    }
    /**
     * Builds the list request: all records (limit -1), newest first by dateCreated, with the
     * underscore module id sent under both module_id and moduleId. customer_owner_history sends no
     * sort and my_task_wf sorts by createTime; other modules take the view's defSortField if set.
     * defSortDir, when set, replaces the direction for every module, so defSortField name and
     * defSortDir ASC give sort=name, dir=ASC.
     */
    private fun getSearchParameters(modelId: String, viewModel: ViewModel?):MutableMap<String,Any>{
        val parameters = linkedMapOf<String,Any>()
        val searchCondition = ArrayList<Any>()
        parameters["limit"] = -1
        parameters["dir"] = "DESC"
        parameters["sort"] = "dateCreated"
        parameters["module_id"] = ModuleHelper.getUnderLineModuleId(modelId)
        parameters.put("moduleId", ModuleHelper.getUnderLineModuleId(modelId));

        var needSearchAllData = modelId == "customer_owner_history"
        if(needSearchAllData) {
            parameters.remove("sort")
        } else if(modelId == "my_task_wf"){
            parameters.put("sort", "createTime");
        }else{
            if(viewModel!=null&&viewModel.defSortField.isNotEmpty()) {
                parameters.put("sort", viewModel.defSortField);
            }
        }
        if(viewModel!=null&&viewModel.defSortDir.isNotEmpty()) {
            parameters.put("dir", viewModel.defSortDir);
        }
        if(!searchCondition.isEmpty()) {
            parameters["searchCondition"] = searchCondition.toString()
        }
        if (parameters["isExcludeEmp"]!=null || parameters["isViewAllDeptData"]!=null || parameters["onlySearchOwner"]!=null || parameters["empUpperAndLowerFields"]!=null || parameters["relEmpRangeSearchFieldName"]!=null || parameters["empRangeFieldName"]!=null || parameters["myConfirm"]!=null)
            parameters.remove("myAll")
        return parameters

    }
    private fun goOffLineVC(){
        val intent = Intent(activity, UploadRecordActivity::class.java)
        startActivity(intent)
    }
    private fun versionInfoEvent() {
        val intent = Intent(context, VersionInfoActivity::class.java)
        startActivity(intent)
    }

    /**
     * Clears LoginHelper.tiyan and the stored badge count before calling logout; commit writes the
     * count synchronously. The cast requires the host activity to be MainActivity.
     */
    private fun logoutEvent() {
        LoginHelper.tiyan = false
        val sp = (activity as MainActivity).getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putInt("BagerNum", 0)
        editor.commit()

        // The launcher badge is reset as well as the stored count.
        BadgerManager.setBadgeNum1(context, 0)
        LoginHelper.logout(activity!!)
    }

    /**
     * No message is shown if the upload fails. On success the uploaded file is stored as
     * extendDocFile1 (a one-entry file array, as loadMineData reads it), and the header is
     * refreshed by reloading the employee record.
     */
    private fun uploadAvatar(avatarPath: String) {
        val mWaitDialog = WaitDialog.showProgressDialog(activity, "上传中...")

        HttpRequestHelper.uploadImage(this.activity!!, avatarPath) { isSuccess, result ->
            mWaitDialog.dismiss()
            if (isSuccess) {
                // With serverFile x/a.jpg and orgName a.jpg, the field becomes
                // [{"name":"x/a.jpg","orgName":"a.jpg"}]; a failed update does not trigger a
                // reload.
                updateEmployee(mapOf("extendDocFile1" to "[${JSONObject().put("name", result.parseString("serverFile")).put("orgName", result.parseString("orgName"))}]")) { success ->
                    if (success) {
                        loadMineData { }
                    }
                }
            }
        }
    }

    /**
     * Adds the account id and the employee moduleId to the given fields, replacing any same keys.
     * It reports true only when the request succeeds and the response's success flag is true.
     */
    internal fun updateEmployee(fieldParam: Map<String, Any>, response: (Boolean) -> Unit) {
        val param = fieldParam.toMutableMap()
        param.put("id", LoginHelper.accountModel.id)
        param.put("moduleId", "employee")

        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.updateRecordUrl("employee"), param) { isSuccess, result ->
            response(isSuccess && result.parseBoolean("success"))
        }

    }

    /**
     * Initialized with the instance, so it exists before onCreate hands it to EventBusService.
     * Only UPDATE_LOCATION messages are handled, and their address is shown in the header.
     */
    private var eventHandler = fun(event: EventBusMessage) {
        if(event.type == EventBusMessageType.UPDATE_LOCATION) {
            val address = event.content.parseString("address")
            headerView?.setLocation(address)
        }
    }

    companion object {
        /**
         * Permission request codes matched in onRequestPermissionsResult; the location request
         * uses 0, which is outside this set.
         */
        const val WRITE_EXTERNAL_STORAGE = 1   // 写入权限
        const val OPEN_CAMERA = 2
        const val OPEN_ALBUM = 3

        const val CROP_IMAGE = 4
        /**
         * Activity result codes for the camera capture and the image picker, handled in
         * onActivityResult.
         */
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 101
        const val REQUEST_CODE_ACTION_GET_CONTENT = 102
    }

}
