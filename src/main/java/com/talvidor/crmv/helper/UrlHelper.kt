/*
 * Builds the endpoint strings the app requests, mostly by appending a fixed path to a base address
 * held in mutable state. serviceAddress and fileAddress are vars, and the URL properties use
 * get(), so each read rebuilds the string from the current base; a reassigned base takes effect
 * for all of them at once. The const vals are fixed at compile time and never follow it.
 * Module-specific endpoints first pass the module id through getModulePath, which prefers an entry
 * in modulePathMap. polishingAddress shapes a raw host string into the scheme-prefixed,
 * slash-terminated form that getNormalUrl's plain concatenation needs.
 */
package com.talvidor.crmv.helper

object UrlHelper {

    /**
     * Keys are the small-hump ids from ModuleHelper.getSmallHumpModuleId, not raw module ids, and
     * values replace the path segment. The map starts empty, so every module uses its own
     * small-hump id until a map is assigned. Because it is a read-only Map held in a var, updating
     * it means assigning a whole new map.
     */
    var modulePathMap: Map<String, String> = mapOf()
    /**
     * getNormalUrl joins this value and a suffix with no separator, so it must end with "/".
     * Values that pass through polishingAddress always do.
     */
    var serviceAddress = "http://api.vendor-service.example/"
    /**
     * Only getFileAddress reads this prefix, and it is joined directly to relative file names.
     */
    var fileAddress="http://files.vendor-app.example/upload/"
    /**
     * These constants do not change when serviceAddress is reassigned, even where they share its
     * initial value, because they are inlined at compile time.
     */
    const val experienceServiceAddress = "http://api.vendor-service.example/"
    const val newVersionUrl =
        "http://api.vendor-service.example/appVersion/newApp?edition=1&&platform=Android"
    const val experienceVersionList = "http://trial.vendor-company.example/loginMatch/phoneList"
    const val experienceLoginUrl = "http://trial.vendor-company.example/user/login"
    const val experienceVersionInfo = "http://trial.vendor-company.example/user/loginTestPlatform"
    const val privacyPolicyURL="https://www.vendor-app.example/privacy/privacy_policy.htm"
    const val customerURL="https://www.vendor-app.example/privacy/privacy_policy.htm"
    const val aboutUsUrl="http://www.vendor-company.example/weixin2/about_01.html"
    const val appDownloadAddress = "https://downloads.vendor-company.example/store/Android/1/new/app.apk"
    const val ccocrApiUrl = "https://ocr-api.ccint.com/cci_ai/service/v1/business_card"

    /**
     * Plain string concatenation with no slash handling. For example, a base ending in "/" plus
     * "login" yields base + "login", but a suffix that starts with "/" would produce a double
     * slash.
     */
    fun getNormalUrl(suffix: String): String {
        return serviceAddress + suffix
    }

    /**
     * 优先使用配置的模块路径，没有时使用小驼峰模块 id
     */
    fun getModulePath(moduleId: String): String {
        // The id is normalised before the lookup because modulePathMap is keyed by the small-hump
        // form.
        val smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(moduleId)
        val path: String? = modulePathMap[smallHumpModuleId]
        // A missing key and an empty-string value are treated alike, so an entry mapped to ""
        // cannot blank out a path and falls back to the small-hump id.
        return if (path.isNullOrEmpty()) {
            smallHumpModuleId
        } else {
            path
        }
    }

    /**
     * PrintModel 打印
     */

    val getCustomPriceUrl
        get() = getNormalUrl("customerPrice/getCustomerPrice")

    /**
     * Like every get()-backed URL property here, this one is recomputed from serviceAddress on
     * each access rather than cached when the object is initialised.
     */
    val getCustomPriceUrlofAddress
        get() = getNormalUrl("customerPrice/getCustomerPriceAddress")

    /**
     *替换打印模板的文件地址
     */
    val printModelFileAddressUrl
        get() = getNormalUrl("base/replacePrintModel")

    /**
     * The parameter shadows the object's fileAddress property. The caller's string is inserted
     * verbatim as the furl query value, and the preview host is fixed, independent of
     * serviceAddress.
     */
    fun getPrintModelShowFileUrl(fileAddress: String): String {
        return "http://preview.vendor-app.example:8088/?furl=$fileAddress"
    }

    /**
     * Same preview endpoint as getPrintModelShowFileUrl, with an extra info=2 parameter placed
     * ahead of furl.
     */
    fun getPrintModelShowPDFFileUrl(fileAddress: String): String {
        return "http://preview.vendor-app.example:8088/?info=2&furl=$fileAddress"
    }

        fun polishingAddress(address: String): String {
        var serviceAddress = address
        // The prefix checks are case-sensitive and recognise only the http and https schemes.
        if (!serviceAddress.startsWith("http://") && !serviceAddress.startsWith("https://")) {
            serviceAddress = "http://$serviceAddress"
        }
        // A trailing slash is appended here because getNormalUrl concatenates the base and suffix
        // with nothing in between.
        if (!serviceAddress.endsWith("/")) {
            serviceAddress += "/"
        }
        return serviceAddress
    }

    /**
     * Absolute http or https names pass through untouched, and anything else is treated as
     * relative to fileAddress. For example, "img/a.jpg" becomes fileAddress + "img/a.jpg", and an
     * empty name returns fileAddress itself.
     */
    fun getFileAddress(name: String): String {
        return if (name.startsWith("http://") || name.startsWith("https://")) {
            name
        } else {
            "$fileAddress$name"
        }
    }

    val loginUrl
        get() = getNormalUrl("login")

    val logoutUrl
        get() = getNormalUrl("logout")
    val checkLoginUrl
        get() = getNormalUrl("login/check")
    val loginTestUrl
        get() = getNormalUrl("login/test")

    val moduleVersionUrl
        get() = getNormalUrl("model/moduleVersion")
    val moduleUrl
        get() = getNormalUrl("model/phone")

    val getinOfflineModule
        get() = getNormalUrl("module/getOfflineModule")

    /**
     * The special cases match the resolved path, after any modulePathMap override, not the raw
     * module id. So "dept" gives "dept/commonList" and "transportState" gives
     * "transportLocus/list". "inOutStorageDetail" gives "inStorage/detailList" only when
     * mainModuleId is "in_storage", and any other value, including the default "", gives
     * "outStorage/detailList".
     */
    fun getRecordUrl(moduleId: String, mainModuleId: String = "") =
        getModulePath(moduleId).let {
            // Order matters: "courseDetail" is listed explicitly, so it yields "courseDetail/list"
            // instead of reaching the generic Detail branch and becoming "course/detailList".
            when (it) {
                "dept" -> getNormalUrl("$it/commonList")
                "transportState" -> getNormalUrl("transportLocus/list")
                "courseDetail" -> getNormalUrl("$it/list")
                "inOutStorageDetail" -> getNormalUrl(if (mainModuleId == "in_storage") "inStorage/detailList" else "outStorage/detailList")
                else -> {
                    // Generic case: a path such as "orderDetail" maps to "order/detailList", and
                    // one without the suffix, such as "customer", maps to "customer/list".
                    if (it.endsWith("Detail")) {
                        // The check uses endsWith, but indexOf finds the first occurrence, so
                        // everything from the first "Detail" onward is dropped. For example,
                        // "aDetailbDetail" maps to "a/detailList".
                        val index = it.indexOf("Detail")
                        getNormalUrl("${it.substring(0, index)}/detailList")
                    } else {
                        getNormalUrl("$it/list")
                    }
                }
            }
        }

    val addBatchLabel
        get() = getNormalUrl("base/batchAddLabel")

    /**
     * Each record-action builder from here on appends its own action segment to the resolved
     * module path. For example, a path "order" gives "order/insert", and map overrides apply to
     * every action alike.
     */
    fun insertRecordUrl(moduleId: String) = getNormalUrl("${getModulePath(moduleId)}/insert")
    fun insertPhotoRecordUrl(moduleId: String) = getNormalUrl("${getModulePath(moduleId)}/photo")
    fun insertDepartRecordUrl(moduleId: String) =
        getNormalUrl("${getModulePath(moduleId)}/depart")

    fun insertReachRecordUrl(moduleId: String) =
        getNormalUrl("${getModulePath(moduleId)}/reach")

    fun insertSignOnRecordUrl(moduleId: String) =
        getNormalUrl("${getModulePath(moduleId)}/signon")

    fun insertSignOutRecordUrl(moduleId: String) =
        getNormalUrl("${getModulePath(moduleId)}/signout")

    fun updateRecordUrl(moduleId: String) = getNormalUrl("${getModulePath(moduleId)}/update")

    fun receiveTaskUrl(moduleId: String) = getNormalUrl("${getModulePath(moduleId)}/receive")
    fun refuseTaskUrl(moduleId: String) = getNormalUrl("${getModulePath(moduleId)}/refuse")

    fun transferUrl(moduleId: String) = getNormalUrl("${getModulePath(moduleId)}/transfer")
    /**
     * Unlike transferUrl, this builder ignores modules and always points at the shared
     * base/transfer path.
     */
    fun transferUrlgg() = getNormalUrl("base/transfer")
    fun allocateUrl(moduleId: String) = getNormalUrl("${getModulePath(moduleId)}/allocate")
    fun completeUrl(moduleId: String) = getNormalUrl("${getModulePath(moduleId)}/complete")

    /**
     * WeChaty-临时头像和文件上传
     */
    fun getPhotoData(moduleId: String) =
        getNormalUrl("${getModulePath(moduleId)}/getPhoto")

    /**
     * A single upload path for all modules; file names returned from it can be turned back into
     * full URLs with getFileAddress.
     */
    val uploadFileUrl
        get() = getNormalUrl("base/uploadFile")

    /**
     * 短信预告
     */
    val advanceNoticeUrl
        get() = getNormalUrl("base/sendMobileSignOrSignOutNotifyInfo")

    /**
     * 数据字典
     */
    val cacheDataDictUrl
        get() = getNormalUrl("dataDict/cacheDataDict")

    /**
     * 快递公司
     */
    val expressCompanyUrl
        get() = getNormalUrl("userExpressCompany/listForUser")
    val callKuaiDi100Url
        get() = getNormalUrl("base/callKuaiDi100")
    /**
     * WeChaty-企业列表（商学院）
     */
    val companyListUrl
        get() = getNormalUrl("user/users")

    /**
     * 多语言
     */
    val translateDataUrl
        get() = getNormalUrl("multiLanguageConfig/cacheMultiLanguage")

    /**
     * 工作台
     */
    val workbenchPortalUrl
        get() = getNormalUrl("userPortal/mobileShowPortal")
    val workbenchAimPrefUrl
        get() = getNormalUrl("aimPerformance/statAimPerformanceByMonthForPhone")
    val workbenchGaugesUrl
        get() = getNormalUrl("customUserPortal/searchDashboard")
    val workbenchChaStaFieldUrl
        get() = getNormalUrl("userField/moduleDoubleFieldList")
    val workbenchChaStaUrl
        get() = getNormalUrl("base/statisticFunnelRanking")
    val workbenchDeptUrl
        get() = getNormalUrl("dept/getCurrAndSubDeptsTree")
    val workbenchSaleTrendUrl
        get() = getNormalUrl("saleTrend/index")
    val workbenchDoTodayUrl
        get() = getNormalUrl("report/agency")
    val workbenchWorkbriefUrl
        get() = getNormalUrl("report/workBrief")
    val workbenchCustomAgencyUrl
        get() = getNormalUrl("customUserPortal/fetchCustomUserPortalInfo")
    val workbenchMonthStatUrl
        get() = getNormalUrl("report/monthStat")
    val workbenchPenetrationUrl
        get() = getNormalUrl("customUserPortal/commonList")
    val workbenchBulletinUrl
        get() = getNormalUrl("bulletin/list")

    /**
     * 消息中心
     */
    val notifyUnreadUrl
        get() = getNormalUrl("notify/list")
    val notifyUnreadNumUrl
        get() = getNormalUrl("notify/getUnreadNum")
    val notifyToReadUrl
        get() = getNormalUrl("notify/toRead")

    /**
     * 公告详情
     */
    val bulletinToReadUrl
        get() = getNormalUrl("bulletinReaders/view")


    /**
     *  工作源
     */
    val workImageUrl
        get() = getNormalUrl("menu/workImage")

    val workMenuUrl
        get() = getNormalUrl("menu/wbwywork")

    val supportMenuUrl
        get() = getNormalUrl("menu/work")

    /**
     * WeChaty-外勤打卡
     */
    val workAtdSendMobileAtdInfoUrl
        get() = getNormalUrl("base/sendMobileAtdInfo")
    val workAtdEmpAtdStatisticsDataUrl
        get() = getNormalUrl("atdData/atdEmpMonth")
    val workAtdSendMobileAttendanceCalendarInfoUrl
        get() = getNormalUrl("attendanceCalendar/sendMobileAttendanceCalendarInfo")
    val workAtdSaveMobileAtdInfoUrl
        get() = getNormalUrl("base/saveMobileAtdInfo")
    val workAtdSaveMobileSupplementApplyInfoUrl
        get() = getNormalUrl("supplementApply/saveMobileSupplementApplyInfo")

    /**
     * WeChaty-拜访安排
     */
    val visitScheduleUrl
        get() = getNormalUrl("customerFollow/sendMobileCustomerFollowInfo")

    /**
     * WeChaty-轨迹
     */

    val locusUploadLocusDatas
        get() = getNormalUrl("locus/batchInsert")


    val locusEmpLocusInfoUrl
        get() = getNormalUrl("locus/detailInfoList")

    val locusEmpLocusDetailInfoUrl
        get() = getNormalUrl("locus/getInfo")

    val locusWorkRangeUrl
        get() = getNormalUrl("atdLocus/sendMobileAtdLocusGroup")


    val schedulingAttendanceAtdDataUrl
        get() = getNormalUrl("atdScheduleData/sendMobileAtdScheduleInfo")
    val schedulingAttendanceSaveMobileAtdScheduleInfo
        get() = getNormalUrl("atdScheduleData/saveMobileAtdScheduleInfo")
    val schedulingAttendanceUpdateAtdScheduleRemark
        get() = getNormalUrl("atdScheduleData/updateAtdScheduleRemark")
    val schedulingAttendanceSendAtdScheduleByMonth
        get() = getNormalUrl("atdScheduleData/sendAtdScheduleByMonth")
    val schedulingAttendanceSendAtdScheduleBeforeTenDays
        get() = getNormalUrl("atdScheduleData/sendAtdScheduleBeforeTenDays")

    /**
     * WeChaty-审核
     */
    val myTaskWFGetModuleIdAndDataUrl
        get() = getNormalUrl("myTaskWF/getViewIdAndViewDataByTaskId")
    val myTaskWFSearchProcessInstanceInfo
        get() = getNormalUrl("process/searchProcessInstanceInfo")
    /**
     * The suffix is a static HTML page path under serviceAddress rather than an action segment, so
     * the result is a page address.
     */
    val myTaskWFAuditProcessChartShow
        get() = getNormalUrl("diagram-viewer/index.html")
    val myTaskWFAuditHistoryData
        get() = getNormalUrl("myHistoryTaskWF/list")
    val myTaskWFDelegateTasksUrl
        get() = getNormalUrl("myTaskWF/delegateTasks")
    /**
     * Builds the same string as myTaskWFCompleteTaskUrl. The two are separate properties, so
     * editing one path leaves the other unchanged.
     */
    val myTaskWFXieBan
        get() = getNormalUrl("myTaskWF/completeTask")
    val myTaskWFFetchAuditConditionUrl
        get() = getNormalUrl("myTaskWF/fetchAuditCondition")
    val myTaskWFUnClaimTasksUrl
        get() = getNormalUrl("myTaskWF/unClaimTasks")
    val myTaskWFClaimTasksUrl
        get() = getNormalUrl("myTaskWF/claimTasks")
    val myTaskWFCompleteTaskUrl
        get() = getNormalUrl("myTaskWF/completeTask")
    val myTaskCSWFCompleteTaskUrl
        get() = getNormalUrl("myTaskWF/sendReport")


    /**
     * Produces the same string as myTaskWFAuditHistoryData.
     */
    val myTaskWFHistoryTaskList
        get() = getNormalUrl("myHistoryTaskWF/list")

    /**
     * WeChaty-其他
     */
    val findOwner
        get() = getNormalUrl("documentBelonging/getEmployee")


    /**
     * 唯一性验证
     */
    val uniqueVerifyUrl
        get() = getNormalUrl("base/uniqueVerify")
    val publicCustomerValidateRecoverUrl
        get() = getNormalUrl("publicCustomer/validateAllocateOrApplyLimit")
    val publicCustomerApplyUrl
        get() = getNormalUrl("publicCustomer/apply")
    val publicCustomerApplyAuditUrl
        get() = getNormalUrl("publicCustomer/applyAudit")
    val publicCustomerAllocationUrl
        get() = getNormalUrl("publicCustomer/allocation")
    val customerFetchUrl
        get() = getNormalUrl("customer/fetch")
    val publicCustomerRecoverUrl
        get() = getNormalUrl("publicCustomer/recover")
    /**
     * Follows the base/ prefix pattern used by several shared endpoints that are not tied to one
     * module's path.
     */
    val validateDetailRecordUrl
        get() = getNormalUrl("base/validateDetailRecord")
    val getVirtualNumberUrl
        get() = getNormalUrl("virtualNumber/callOnline")
    val customerTransferObjectUrl
        get() = getNormalUrl("customer/searchTransferObj")

    /** 基本操作 */
    val baseDeleteUrl: String
        get() = getNormalUrl("base/baseDelete")

    /** 施工任务 */
    val operationDetailToTaskUrl: String
        get() = getNormalUrl("installTask/detailToTask")

    /** 数据调整 */
    val dataModifyViewUrl
        get() = getNormalUrl("dataModify/getViewId")
    val getViewAndDataUrl
        get() = getNormalUrl("base/getViewIdAndViewData")
    val submitBatchModifyUrl
        get() = getNormalUrl("base/batchEdit")

    /** 公式系数 */
    val formulaCoefficientUrl
        get() = getNormalUrl("coefficient/getCoefficientValue")

    val formulaStatisticsUrl
        get() = getNormalUrl("base/getStatFormulaVal")

    /** 单据编号翻译 */
    val decodeBillCodeUrl
        get() = getNormalUrl("billCode/getBillCodeByModuleId")

    val modifyPasswordUrl
        get() = getNormalUrl("employee/modifyPassword")

    val userFeedbackUrl
        get() = getNormalUrl("userFeedback/insert")

    /** 通讯录 */
    val listAddressBookUrl
        get() = getNormalUrl("employee/listAddressBook")

    val scheduleSumUrl
        get() = getNormalUrl("schedule/summaryList")

    val uniqueVerifyOfAssociateUrl
        get() = getNormalUrl("base/associatedWeiyi")

    val qiXinBaoEnterpriseListUrl
        get() = getNormalUrl("qiXinBao/searchList")

    val qiXinBaoEnterpriseDetailUrl
        get() = getNormalUrl("qiXinBao/getDetailById")

    val qiXinBaoBindSaleLeadUrl
        get() = getNormalUrl("qiXinBao/bindSaleLead")

    /**
     * Goes through serviceAddress, unlike the fixed external ccocrApiUrl constant, which never
     * follows a base-address change.
     */
    val ocrParseUrl
        get() = getNormalUrl("base/ocrNLP")

    val getSalesOrgPriceUrl
        get() = getNormalUrl("salesOrgPrice/getSalesOrgPrice")

    /**
     * Like the other properties, this rebuilds from the current serviceAddress on every read, so
     * it reflects whatever base was set last.
     */
    val getFormStatisticsValueUrl
        get() = getNormalUrl("base/getFormStatisticsValue")

    /**
     *外勤打卡WeChaty
     * */
    //获取浏览记录
    val getClockInBrowseUrl
        get() = getNormalUrl("atdDataStat/atdDataBrowse")

    //获取外出打卡状态
    val outworkerClockInState
        get() = getNormalUrl("atdData/hwCheckState")

    //外出打卡(上班)
    val outworkerClockInOfGoToWork
        get() = getNormalUrl("atdData/insertHw")

    //外出打卡(下班)
    val outworkerClockInOfGoOffWork
        get() = getNormalUrl("atdData/updateHw")

    //运营WeChaty
    // 运营状态禁用校验
    val operationDisableValidation
        get() = getNormalUrl("base/judgeOptCondition")

    //附近客户
    val fujinCustomer
        get() = getNormalUrl("customer/nearBySearch")

    //根据data获取中文
    val getDicDataItemText
        get() = getNormalUrl("dataDict/getItemText")

    //根据data获取字典项
    val getDicData
        get() = getNormalUrl("dataDict/listSubItems")

    /**
     * 单点登录
     */
    val getSingleSignOnUrl
        get() = getNormalUrl("login/zhldTicketLogin")

}
