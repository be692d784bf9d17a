/*
 * Keeps module definitions, keyed by underscore-style module id, in a synchronized in-memory map.
 * The map is backed by one file per module in internal storage and a stored id-to-version map in
 * shared preferences. initModuleCache fetches server versions on a background thread, fills
 * versionMap and UrlHelper.modulePathMap, and reloads only those cached files whose stored version
 * still matches the server. getModule(context, …) answers from memory, then from an offline file,
 * and otherwise fetches through loadModule, which persists the result with saveModule. The object
 * also converts ids between camelCase and underscore style, maps ids to icons and sets feature
 * flags from the menu list.
 */
package com.talvidor.crmv.helper

import android.content.Context
import com.hyphenate.easeui.adapter.EaseConversationAdapter
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.viewModels.FormFieldViewModel
import java.util.Collections
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object ModuleHelper {


    /**
     * Wipes the in-memory modules, the module files, the stored versions, and the stored
     * offline-module and user-info strings. versionMap and the exist* flags are left as they are;
     * initModuleCache resets those.
     */
    fun clearModules(context: Context) {
        moduleMap.clear()
        InternalStorageHelper.clearModuleCache(context)
        SharedPreferencesHelper.putModuleVersion(context, emptyMap())
        SharedPreferencesHelper.putOfflineModule(context, "")
        SharedPreferencesHelper.putUserInfo(context, "")
    }

    /**
     * Server version per underscore id, filled by parseServiceVersionMap from the background
     * request. getModule and loadModule read it, and a missing id counts as version 0 there.
     */
    private val versionMap = mutableMapOf<String, Int>()
    /**
     * Synchronized because initModuleCache and network callbacks write to it from other threads
     * while callers read it.
     */
    private val moduleMap: MutableMap<String, ModuleModel> = Collections.synchronizedMap(mutableMapOf())
    /**
     * 客户共享
     */
    var existCustomerShare=false
      private set
    /**
     * 公告阅读模块
     */
    var existBulletinReaders=false
      private set

    /**
     * 名片扫描
     */
    var existScanCard=false
      private set

    /**
     * 部门客户
     */
    var existDeptCustomer=false
      private set

    /**
     * 联系人
     */
    var existContact=false
        private set

    /**
     * 工作任务
     */
    var existMyTaskWF=false
        private set

    /**
     * 维修任务
     */
    var existRepairTask=false
        private set

    /**
     * 员工物品
     */
    var existEmployeeStorage=false
        private set
    /**
     * 安装任务
     */
    var existInstallTask=false
        private set
    /**
     * 从模块列表中获取特殊模块ID，与消息中的关联
     */
    var menuList: List<JSONObject> = listOf()
      set(menuList) {
        field = menuList
        // Only ever sets flags to true. A module missing from a later list keeps its flag until
        // initModuleCache resets it. Entries with an empty moduleId are skipped. The
        // bulletin_readers and my_task_wf flags are also copied into EaseConversationAdapter's own
        // flags.
        menuList.forEach {
            val moduleId= it.parseString("moduleId")
            if(moduleId.isEmpty()) return@forEach
            when(moduleId){
                "customer_share"->existCustomerShare=true
                "bulletin_readers"->{
                    existBulletinReaders=true
                    EaseConversationAdapter.existBulletinReaders=true
                }
                "scan_card"->existScanCard=true
                "dept_customer"->existDeptCustomer=true
                "contact"->existContact=true
                "my_task_wf"->{
                    existMyTaskWF=true
                    EaseConversationAdapter.existMyTaskWF=true
                }
                "repair_task"->existRepairTask=true
                "employee_storage"->existEmployeeStorage=true
                "install_task"->existInstallTask=true
            }
         }

    }



    /**
     * 自动接入unders line分隔命名风格
     */
    fun getUnderLineModuleId(moduleId: String): String {
        // Ids that already contain an underscore pass through unchanged. The three special ids are
        // mapped by hand because the generic loop would turn "myTaskWF" into "my_task_w_f".
        if (moduleId.contains("_")) return moduleId
        when (moduleId) {
            "myTaskWF" -> return "my_task_wf"
            "projectTaskFeedBack" -> return "project_task_feedback"
            "chanceTaskFeedBack" -> return "chance_task_feedback"
        }
        //方案：比较ascii编码
        //大写ascii编码在65-90之间,小写在97-122之间
        var strBuilder = ""
        // Each ASCII capital (65–90) becomes "_" plus its lowercase form (code + 32). For example,
        // "saleChance" becomes "sale_chance", and a leading capital gives a leading underscore:
        // "Customer" becomes "_customer". All other characters are copied as they are.
        for (i in 0 until moduleId.length) {
            val code = moduleId[i].code
            strBuilder += if (code in 65..90) "_${(code + 32).toChar()}"
            else code.toChar()
        }

        return strBuilder
    }

    /**
     * 自动接入小驼峰风格
     */
    fun getSmallHumpModuleId(moduleId: String): String {
        // Reverse of getUnderLineModuleId: ids without an underscore pass through, and the same
        // three special ids are mapped by hand.
        if (!moduleId.contains("_")) return moduleId
        when (moduleId) {
            "my_task_wf" -> return "myTaskWF"
            "project_task_feedback" -> return "projectTaskFeedBack"
            "chance_task_feedback" -> return "chanceTaskFeedBack"
        }
        //具体请参考上面方法
        var strBuilder = ""
        var upper = false
        // Each underscore (code 95) is dropped and sets upper, so the next character is shifted
        // down by 32. For example, "sale_chance" becomes "saleChance". A trailing underscore just
        // disappears.
        for (i in 0 until moduleId.length) {
            var code = moduleId[i].code
            code = when {
                upper -> {
                    upper = false
                    code - 32
                }
                code == 95 -> {
                    upper = true
                    continue
                }
                else -> code
            }
            strBuilder += code.toChar()
        }
        return strBuilder
    }

    /**
     * Matches only exact underscore-style ids, so a camelCase id such as "myTaskWF" falls through
     * to module_default.
     */
    fun getModuleIcon(moduleId: String): Int = when (moduleId) {

        "knowledge_kind" -> R.mipmap.module_knowledge_kind
        "knowledge" -> R.mipmap.module_knowledge
        "knowledge_apply" -> R.mipmap.module_knowledge_apply
        "knowledge_apply_detail" -> R.mipmap.module_knowledge_apply_detail
        "knowledge_gqzzqd" -> R.mipmap.module_knowledge_gqzzqd

        "contact" -> R.mipmap.module_contact
        "schedule" -> R.mipmap.module_schedule

        "dept" -> R.mipmap.module_dept
        "employee" -> R.mipmap.module_employee

        "product1" -> R.mipmap.module_product1
        "product2" -> R.mipmap.module_product2
        "product_kind" -> R.mipmap.module_product_kind
        "product_sample" -> R.mipmap.module_product_sample
        "product_sample_detail" -> R.mipmap.module_product_sample_detail
        "device_bom" -> R.mipmap.module_device_bom
        "device_archive" -> R.mipmap.module_device_archive
        "product" -> R.mipmap.module_product

        "sprovider" -> R.mipmap.module_sprovider
        "warehouse" -> R.mipmap.module_warehouse
        "bidding" -> R.mipmap.module_bidding
        "delivery" -> R.mipmap.module_delivery

        "purchase_order_pay" -> R.mipmap.module_purchase_order_pay
        "purchase_order_detail" -> R.mipmap.module_purchase_order_detail
        "purchase_agreement_detail" -> R.mipmap.module_purchase_agreement_detail
        "purchase_invoice" -> R.mipmap.module_purchase_invoice
        "in_out_storage_detail" -> R.mipmap.module_in_out_storage_detail
        "in_storage_ck" -> R.mipmap.module_in_storage_ck
        "fare_clims_tb" -> R.mipmap.module_fare_clims_tb
        "in_storage" -> R.mipmap.module_in_storage
        "agree_ment" -> R.mipmap.module_agree_ment
        "agree_ment_detail" -> R.mipmap.module_agree_ment_detail
        "purchase_agreement_zscg" -> R.mipmap.module_purchase_agreement_zscg
        "data_dify_contract" -> R.mipmap.module_data_dify_contract
        "out_storage" -> R.mipmap.module_out_storage
        "stock" -> R.mipmap.module_stock
        "stock_allocate" -> R.mipmap.module_stock_allocate
        "stock_inventory" -> R.mipmap.module_stock_inventory
        "product_storage" -> R.mipmap.module_product_storage
        "purchase_order" -> R.mipmap.module_purchase_order
        "fare_claims" -> R.mipmap.module_fare_claims
        "fare_claims_cg" -> R.mipmap.module_fare_claims_cg
        "fare_claims_ly" -> R.mipmap.module_fare_claims_ly

        "public_customer" -> R.mipmap.module_public_customer
        "maintain_task" -> R.mipmap.module_maintain_task
        "repair_task" -> R.mipmap.module_repair_task
        "install_task" -> R.mipmap.module_install_task
        "chance_task" -> R.mipmap.module_chance_task

        "quotation" -> R.mipmap.module_quotation
        "qutation1" -> R.mipmap.module_qutation1
        "quotation3" -> R.mipmap.module_quotation3
        "quotation_policy" -> R.mipmap.module_quotation_policy

        "invoice" -> R.mipmap.module_invoice
        "invoice_plan" -> R.mipmap.module_invoice_plan
        "pay_plan" -> R.mipmap.module_pay_plan
        "contract_order" -> R.mipmap.module_contract_order
        "contract_order_detail" -> R.mipmap.module_contract_order_detail
        "contract_order_income" -> R.mipmap.module_contract_order_income

        "sales_lead_follow" -> R.mipmap.module_sales_lead_follow
        "sales_lead_share" -> R.mipmap.module_sales_lead_share
        "sales_lead_owner_history" -> R.mipmap.module_sales_lead_owner_history
        "sale_chance" -> R.mipmap.module_sale_chance
        "sale_chance_share" -> R.mipmap.module_sale_chance_share
        "sale_chance_detail" -> R.mipmap.module_sale_chance_detail
        "sale_chance_follow" -> R.mipmap.module_sale_chance_follow
        "sales_lead" -> R.mipmap.module_sales_lead

        "customer_complaints" -> R.mipmap.module_customer_complaints
        "remaintain_order_detail" -> R.mipmap.module_remaintain_order_detail
        "remaintain_order_invoice" -> R.mipmap.module_remaintain_order_invoice

        "contract_order_htgx_share" -> R.mipmap.module_contract_order_htgx_share

        "customer_serve" -> R.mipmap.module_customer_serve
        "customer_serve_feed_back" -> R.mipmap.module_customer_serve_feed_back
        "customer_follow" -> R.mipmap.module_customer_follow
        "customer" -> R.mipmap.module_customer
        "customer_share" -> R.mipmap.module_customer_share
        "customer_care" -> R.mipmap.module_customer_care
        "customer_server2" -> R.mipmap.module_customer_server2
        "customer_check" -> R.mipmap.module_customer_check
        "customer_price" -> R.mipmap.module_customer_price
        "customer3" -> R.mipmap.module_customer3

        "competitor_market" -> R.mipmap.module_competitor_market
        "competitor_dynamic" -> R.mipmap.module_competitor_dynamic

        "plan_summary" -> R.mipmap.module_plan_summary

        "market_activity_task" -> R.mipmap.module_market_activity_task
        "market_activity_follow" -> R.mipmap.module_market_activity_follow
        "market_activity_output" -> R.mipmap.module_market_activity_output
        "market_activity_employee" -> R.mipmap.module_market_activity_employee

        "notify" -> R.mipmap.module_notify

        "overtime_apply" -> R.mipmap.module_overtime_apply
        "leave_apply" -> R.mipmap.module_leave_apply
        "business_trip_apply" -> R.mipmap.module_business_trip_apply
        "outsite_record" -> R.mipmap.module_outsite_record
        "goout_apply" -> R.mipmap.module_goout_apply

        "require_solution" -> R.mipmap.module_require_solution

        "car_series" -> R.mipmap.module_car_series
        "finance_claim" -> R.mipmap.module_finance_claim
        "bulletin" -> R.mipmap.module_bulletin
        "my_task_wf" -> R.mipmap.module_my_task_wf
        "finance_income" -> R.mipmap.module_finance_income
        "finance_invoice" -> R.mipmap.module_finance_invoice

        else ->R.mipmap.module_default
    }

    /**
     * The file list of a form file field after uploadFiles: each file of pathJSONArray that was
     * uploaded (matched by localPath) becomes {"id":"<account id>-<millis>-<nn>","name":<serverFile>,
     * "orgName":<orgName>}, keeping an "identifier" it carried; files without a localPath stay.
     */
    fun matchRelationIDsOfUploadResultWithPathArray(field: FormFieldViewModel, uploadResult: JSONArray, pathJSONArray: String): JSONArray {
        val results = uploadResult.toJSONList()
        val files = JSONArray()
        // The index is the item's position in pathJSONArray, not in the upload results. The third
        // item therefore gets the suffix "-03".
        pathJSONArray.toJSONArray().toJSONList().forEachIndexed { index, item ->
            val localPath = item.parseString("localPath")
            // Items without a localPath are copied unchanged.
            if (localPath.isEmpty()) {
                files.put(item)
                return@forEachIndexed
            }
            // A local file that has no upload result with the same localPath is left out of the
            // returned array.
            val result = results.firstOrNull { it.parseString("localPath") == localPath } ?: return@forEachIndexed
            // The id joins the logged-in account id, the current epoch milliseconds and the
            // two-digit position. Files handled in the same millisecond are told apart only by
            // that position.
            val file = JSONObject().put("id", "${LoginHelper.accountModel.id}-${Date().time}-${String.format("%02d", index + 1)}")
                    .put("name", result.parseString("serverFile")).put("orgName", result.parseString("orgName"))
            if (item.has("identifier")) file.put("identifier", item.get("identifier"))
            files.put(file)
        }
        return files
    }

    fun getModuleIconOfNotify(isRead:Boolean)= if (isRead) R.mipmap.module_notify_read else R.mipmap.module_notify_unread


    /**
     * Clears versions, modules and every flag, including the two EaseConversationAdapter copies,
     * before the request starts. Until the background reload finishes, getModule finds nothing in
     * memory and falls back to offline files or the network.
     */
    fun initModuleCache(context: Context){
        versionMap.clear()
        moduleMap.clear()
        existCustomerShare=false
        existBulletinReaders=false
        EaseConversationAdapter.existBulletinReaders=false
        existScanCard=false
        existDeptCustomer=false
        existContact=false
        existMyTaskWF=false
        EaseConversationAdapter.existMyTaskWF=false
        existRepairTask=false
        existEmployeeStorage=false
        existInstallTask=false
        // A new cached thread pool is created on each call, and the version request is posted from
        // it.
        Executors.newCachedThreadPool().execute{
            HttpRequestHelper.requestOfPost(UrlHelper.moduleVersionUrl, null){
                    success, data ->
                if(success&&data.parseBoolean("success")){
                    // Besides returning versionMap, this replaces UrlHelper.modulePathMap with the
                    // ctrlName entries.
                    val serviceVersionMap=parseServiceVersionMap(data)
                    val cache=SharedPreferencesHelper.getModuleVersion(context)
                    // Only ids found in the stored version map are checked, so modules never saved
                    // before are not preloaded.
                    if(cache!=null) for(co in cache){
                        // A cached id counts as stale if the server no longer lists it or its
                        // version differs. For example, stored 3 against server 4 is stale, while
                        // stored 4 against server 4 is reloaded.
                        if(serviceVersionMap[co.key]==null||co.value!= serviceVersionMap[co.key]){
                            //版本不一致时删除缓存文件（离线账号除外）
                            if(!LoginHelper.getAccountModel().isOffline)
                                // Offline accounts keep their file even when stale. In every case
                                // the stored version entry itself is not removed here.
                                InternalStorageHelper.deleteModuleFile(context,co.key)
                        }else{
                            // A matching version whose file is missing or unreadable is skipped,
                            // and the module is loaded later on demand.
                            val moduleData=InternalStorageHelper.readModuleFile(context,co.key)?:continue
                            val moduleModel= ModuleModel(co.key,moduleData)
                            moduleMap[co.key]=moduleModel
                        }
                    }
                }
            }
        }
    }

    /**
     * The id is normalized to underscore style first, so camelCase and underscore callers share
     * one cache entry.
     */
    fun getModule(context:Context,moduleId: String,response:(ModuleModel) -> Unit){
        val underLineModuleId=getUnderLineModuleId(moduleId)
        val model=moduleMap[underLineModuleId]
        if(model!=null){
            //没有离线文件时自动生成
            if(OffLineHelper.isOffLineMoudelNoAndHaveNet(context,underLineModuleId) &&
                InternalStorageHelper.readModuleFile(context,underLineModuleId)==null)
                // Writes the missing offline file from the in-memory copy, using versionMap's
                // version or 0. This also rewrites the stored version for that id.
                saveModule(context,underLineModuleId,versionMap[underLineModuleId] ?:0,model.data)

            response.invoke(model)
            return
        }else {
            // For offline modules not in memory, the file is read only if its id appears in the
            // stored version map. A readable file is returned without putting it into moduleMap.
            if(OffLineHelper.isOffLineMoudel(context,underLineModuleId)){
                val moduleVersion=SharedPreferencesHelper.getModuleVersion(context)?: mutableMapOf()
                for(item in moduleVersion){
                    if(underLineModuleId==item.key){
                        val file=InternalStorageHelper.readModuleFile(context,item.key)
                        if(file!=null) {
                            val offlineModel= ModuleModel(item.key,file)

                            response.invoke(offlineModel)
                            return
                        }
                    }
                }
            }
            // The callback runs only when the request succeeds with a "data" object. On failure it
            // is never invoked.
            loadModule(context,underLineModuleId,versionMap[underLineModuleId] ?:0,response)

        }
    }

    /**
     * Adds or overwrites entries in the shared versionMap and returns that same map; clearing it
     * is left to initModuleCache. Entries with an empty moduleId get no version. ctrlName entries
     * are keyed by the camelCase form of the id, for example "sale_chance" becomes "saleChance".
     */
    internal fun parseServiceVersionMap(data:JSONObject): MutableMap<String, Int> {
        val list=data.parseJSONArray("data").toJSONList()
        val menuMap= mutableMapOf<String,String>()
        for(version in list){
            val moduleId=version.parseString("moduleId")
            val ver=version.parseInt("version")
            val ctrlName=version.parseString("ctrlName")
            if(moduleId.isNotEmpty()) versionMap[moduleId]=ver
            if(ctrlName.isNotEmpty()) menuMap[getSmallHumpModuleId(moduleId)]=ctrlName
        }
        UrlHelper.modulePathMap = menuMap
        return versionMap
    }

    /**
     * With a callback, the background-thread variant is used and the saved model is passed on.
     * Without one, the module is only fetched and saved.
     */
    private fun loadModule(context: Context,moduleId:String,version:Int,response:((ModuleModel) -> Unit)?){
        val parameters = mutableMapOf<String,String>()
        parameters["moduleId"] = moduleId
        if(response!=null)
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.moduleUrl,parameters){ success, data ->
                val moduleData=data.optJSONObject("data")
                if(success&&data.parseBoolean("success")&&moduleData!=null){
                    response.invoke(saveModule(context,moduleId,version,moduleData))
                }
            } else
            HttpRequestHelper.requestOfPost(UrlHelper.moduleUrl,parameters){ success, data ->
                val moduleData=data.optJSONObject("data")
                if(success&&data.parseBoolean("success")&&moduleData!=null){
                    saveModule(context,moduleId,version,moduleData)
                }
            }
    }

    /**
     * Reads memory only, with no file or network fallback. It returns null for modules not yet
     * loaded by initModuleCache or getModule.
     */
    fun getModule(moduleId: String):ModuleModel?{
        return moduleMap[getUnderLineModuleId(moduleId)]
    }

    /**
     * Updates all three stores in order: memory, the stored version and the file. As a result, a
     * later initModuleCache finds matching entries to preload.
     */
    internal fun saveModule(context: Context, moduleId: String, version: Int,data:JSONObject): ModuleModel {
        val model= ModuleModel(moduleId= moduleId,data=data)
        moduleMap[moduleId]=model
        // If the stored map is absent or can't be cast to a mutable map, a fresh map holding only
        // this id is written in its place.
        val moduleVersion=(SharedPreferencesHelper.getModuleVersion(context) as? MutableMap<String, Int>)?: mutableMapOf()
        moduleVersion[moduleId]= version
        SharedPreferencesHelper.putModuleVersion(context, moduleVersion)
        InternalStorageHelper.saveModuleFile(context,moduleId,model.data)
        return model
    }
}
