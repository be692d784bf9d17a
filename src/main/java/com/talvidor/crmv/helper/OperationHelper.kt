/*
 * Picks which record operations appear in lists, detail forms, task workflows and left-swipe
 * menus, and maps each operation id to an icon resource. The list, form and swipe selectors filter
 * OperationModel entries by id membership in the fixed id lists, by their flags and by isForbidden
 * against the record JSON. When a filterList is given, they then keep only the ids it names, in
 * its order. getMyTaskWFOperations builds its models from JSON text rather than filtering. The
 * object holds no mutable state, so calls can come in any order.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.toJSONObject
import org.json.JSONObject

object OperationHelper {
    //记录新添加
    const val operationAdd = "add"

    /**
     * Appears in the batch, form and left-swipe lists, while plain financeincome is absent from
     * the batch list.
     */
    const val operationBatchFinanceIncome = "financeincomekn"

    //修改
    const val operationUpdate = "update"

    //接单
    const val operationReceiveTask = "receiveTask"

    //拒单
    const val operationRefuseTask = "refuseTask"

    /**
     * Offered by getMyTaskWFOperations only for claimed tasks when isBan is true.
     */
    const val operationTransferHandleTask = "transferHandleTask"

    //分派工单
    const val operationAllocation = "allocation"

    //抢单
    const val operationClaimTask = "claimTask"

    //放弃抢单
    const val operationCancleClaimTask = "cancleClaimTask"

    /**
     * Listed in the batch, form and left-swipe id lists, so it can show in all three places.
     */
    const val operationSignOut = "signout"

    const val operationDelete = "delete"

    //CRM我的工单移交协同检单
    const val operationJointCheckupTask = "jointCheckupTask"
    //CRM我的工单进入工单处理
    const val operationEnterList = "enterList"
    /**
     * Like signout, present in the batch, form and left-swipe lists.
     */
    const val operationDepart = "depart"
    //CRM我的工单完成工单
    const val operationCompleteTask = "completeTask"
    //到访
    const val operationReach = "reach"
    /**
     * Gets its own icon but is in none of the id lists, so the selectors keep it only through
     * their flag-based rules.
     */
    const val operationCommentList = "commentList"
    const val operationSearch = "search"

    /**
     * Always kept by getListOperations whatever its flags, and shares the operation_scan icon with
     * scan and precisescancard.
     */
    const val operationScanCard = "scanCard"
    const val operationFinish = "finish"
    const val operationComplete = "complete"

    const val operationRevisit = "revisit"
    const val operationFollow = "follow"
    const val operationFeedback = "feedback"
    const val operationFinanceIncome = "financeincome"
    const val operationTask = "task"
    const val operationLinkView = "linkview"
    //签到
    const val operationSign = "sign"
    //拍照
    const val operationPhoto = "photo"
    //转移
    const val operationTransfer = "transfer"
    //分派
    const val operationAllocate = "allocate"

    const val operationRecover = "recover"

    const val operationShare = "share"
    const val operationApply = "apply"
    //关联
    const val operationCorrelation = "correlation"
    const val operationLocation = "location"
    const val operationPrintModel = "printmodel"

    const val operationFetch = "fetch"

    const val operationFare = "fare"

    const val operationCreateFareClaims = "createfareclaims"

    //导出
    const val operationExportBJDC = "exportbjdc"
    const val operationExportNBBJ = "exportnbbj"
    const val operationExportPJQD = "exportpjqd"

    //审批
    const val operationApplyAudit = "applyaudit"

    //审批链
    const val operationAuditChart = "auditchart"

    //预约
    const val operationYYSJ = "yysj"

    const val operationTransportLocus = "transportLocus"

    //检单
    const val operationReview = "review"
    const val operationVisitSchedule = "visitschedule"

    const val operationSelectListMultiField = "selectListMultiField"

    const val operationSendEmail = "sendemail"

    /**
     * Batch-only: it is in batchOperationList but not in the form or left-swipe lists.
     */
    const val operationToRead = "toRead"

    //批量转为已读
    const val operationToAllRead = "toAllRead"

    //查看数据修改前
    const val operationLookObjectData = "lookObjectData"

    const val operationMenu = "menu"

    //数据修改
    const val operationDataModifySuffix = "datamodifyrequest"
    //编辑审批中的数据
    const val operationEditDataModify = "editDataModify"
    /**
     * Always kept by getListOperations regardless of record type or flags.
     */
    const val operationBatchLable = "batchlabel"

    const val operationScan = "scan"

    //我的汇报添加日报
    const val operationDayAdd = "dayadd"

    //我的汇报添加周报
    const val operationWeekAdd = "weekadd"

    //我的汇报添加月报
    const val operationMonthAdd = "monthadd"

    // OCR字段编辑识别发送
    const val operationOCRFieldEdit = "ocrFieldEdit"

    const val operationPreciseScanCard = "precisescancard"

    //追加批量操作
    val batchOperationList = listOf("depart", "reach", "sign", "signout", "transfer", "delete", "createfareclaims", "toRead", "fetch", "fare", "financeincomekn")
    //拿单批量操作
    val myPickOperationList = listOf("receiveTask", "refuseTask", "transfer","yysj")
    /**
     * Ids that getFormOperations accepts whatever enableMobile and autoDisabled say, provided
     * isForbidden is false for the record.
     */
    private val formOperationList = listOf("update", "receiveTask", "refuseTask", "follow", "delete", "depart", "reach", "sign", "photo", "signout", "allocate", "transfer", "complete", "revisit", "feedback", "financeincome", "apply", "applyaudit", "allocation", "recover", "share", "task", "location", "review", "transportLocus", "createfareclaims", "linkview", "auditchart", "printmodel", "fetch", "exportbjdc", "exportnbbj", "exportpjqd", "financeincomekn")
    //详情页左滑设置名单
    private val leftSwipeOperationList = listOf("update", "receiveTask", "refuseTask", "follow", "delete", "depart", "reach", "sign", "signout", "complete", "revisit", "feedback", "financeincome", "createfareclaims", "fetch", "financeincomekn")

    /**
     * Matching is exact and case-sensitive, so "Update" falls to operation_default. dayadd,
     * weekadd and monthadd all share operation_add, and scanCard, scan and precisescancard share
     * operation_scan.
     */
    fun getOperationIcon(operationId: String): Int {
        return when (operationId) {
            operationUpdate -> {
                R.mipmap.operation_update
            }
            operationReceiveTask -> {
                R.mipmap.operation_receive_task
            }
            operationRefuseTask -> {
                R.mipmap.operation_refuse_task
            }
            operationTransferHandleTask -> {
                R.mipmap.operation_transfer_handle_task
            }
            operationClaimTask -> {
                R.mipmap.operation_claim_task
            }
            operationCancleClaimTask -> {
                R.mipmap.operation_cancle_claim_task
            }
            operationAllocation -> {
                R.mipmap.operation_allocation
            }
            operationDelete -> {
                R.mipmap.operation_delete
            }
            operationJointCheckupTask -> {
                R.mipmap.operation_joint_checkup_task
            }
            operationEnterList -> {
                R.mipmap.operation_enter_list
            }
            operationDepart -> {
                R.mipmap.operation_depart
            }
            operationCompleteTask -> {
                R.mipmap.operation_complete_task
            }
            operationReach -> {
                R.mipmap.operation_reach
            }
            operationCommentList -> {
                R.mipmap.operation_comment_list
            }
            operationSearch -> {
                R.mipmap.operation_search
            }
            operationScanCard -> {
                R.mipmap.operation_scan
            }
            operationFinish -> {
                R.mipmap.operation_finish
            }
            operationComplete -> {
                R.mipmap.operation_complete
            }
            operationRevisit -> {
                R.mipmap.operation_revisit
            }
            operationFollow -> {
                R.mipmap.operation_follow
            }
            operationFeedback -> {
                R.mipmap.operation_feedback
            }
            operationFinanceIncome -> {
                R.mipmap.operation_financeincome
            }
            operationSign -> {
                R.mipmap.operation_sign
            }
            operationSignOut -> {
                R.mipmap.operation_signout
            }
            operationPhoto -> {
                R.mipmap.operation_photo
            }
            operationAllocate -> {
                R.mipmap.operation_allocate
            }
            operationTransfer -> {
                R.mipmap.operation_transfer
            }
            operationRecover -> {
                R.mipmap.operation_recover
            }
            operationShare -> {
                R.mipmap.operation_share
            }
            operationApply -> {
                R.mipmap.operation_apply
            }
            OperationHelper.operationCorrelation -> {
                R.mipmap.operation_correlation
            }
            operationAdd -> {
                R.mipmap.operation_add
            }
            operationMenu -> {
                R.mipmap.operation_menu
            }
            operationScan -> {
                R.mipmap.operation_scan
            }
            operationDayAdd -> {
                R.mipmap.operation_add
            }
            operationWeekAdd -> {
                R.mipmap.operation_add
            }
            operationMonthAdd -> {
                R.mipmap.operation_add
            }
            operationApplyAudit -> {
                R.mipmap.operation_applyaudit
            }
            operationPreciseScanCard -> {
                R.mipmap.operation_scan
            }
            else -> {
                R.mipmap.operation_default
            }
        }
    }

    //获取列表操作按钮（新增类操作与批量操作）
    fun getListOperations(viewId: String, operationList: List<OperationModel>, filterList: List<String>): List<OperationModel> {
        // Each clause stands alone. For example, add is kept even when autoDisabled is true, and
        // dayadd is kept only when the lowercased viewId is "plansummarymlistday": viewId
        // "PlanSummaryMListDay" keeps it, but a week view drops it.
        val finalOptList = operationList.filter {
            it.operationId == operationAdd ||
                    (!it.autoDisabled && it.enableMobile && (it.optType == OperationModel.OperationType.ADD || it.optType == OperationModel.OperationType.OCR || it.optType == OperationModel.OperationType.OUT_PAGE)) ||
                    (it.operationId == operationDayAdd && viewId.lowercase() == "plansummarymlistday") ||
                    (it.operationId == operationWeekAdd && viewId.lowercase() == "plansummarymlistweek") ||
                    (it.operationId == operationMonthAdd && viewId.lowercase() == "plansummarymlistmonth") ||
                    (batchOperationList.contains(it.operationId) && it.optRecordType == OperationModel.OperationRecordType.MANY) ||
                    (it.showWin && it.auto && it.isCustom && it.optRecordType == OperationModel.OperationRecordType.MANY && it.optType == OperationModel.OperationType.UPDATE) ||
                    it.operationId == OperationHelper.operationScan || it.operationId == OperationHelper.operationScanCard ||
                    it.operationId == OperationHelper.operationPreciseScanCard || it.operationId == OperationHelper.operationToAllRead ||
                    (it.operationId == operationVisitSchedule && it.moduleId == "customer_follow") || it.operationId == operationBatchLable ||
                    (it.enableMobile && it.optRecordType == OperationModel.OperationRecordType.MANY && it.optType == OperationModel.OperationType.CONFIRM)
        }
        // An empty filterList yields an empty result, unlike getFormOperations, so callers must
        // name the ids to show. The output follows filterList order and drops names with no
        // surviving model. If two models share an id, associateBy keeps the later one.
        if (filterList.isNotEmpty()) {
            val listOperationModleMaps = finalOptList.associateBy { it.operationId }
            return filterList.mapNotNull { listOperationModleMaps[it] }
        } else {
            return emptyList()
        }
    }

    //获取详情页操作按钮
    fun getFormOperations(operationList: List<OperationModel>, recordData: JSONObject, filterList: List<String>): List<OperationModel> {
        // Every branch also needs isForbidden to be false. The first branch admits mobile-enabled
        // operations whose autoDisabled flag is set, even if their id is not in formOperationList.
        val finalOptList = operationList.filter {
            if (it.enableMobile && it.autoDisabled && !it.isForbidden(recordData)) {
                true
            } else if (formOperationList.contains(it.operationId) && !it.isForbidden(recordData)) {
                true
            } else {
                // For example, an id "OrderDataModifyRequest" lowercases to
                // "orderdatamodifyrequest" and passes.
                it.operationId.lowercase().endsWith(OperationHelper.operationDataModifySuffix) && !it.isForbidden(recordData)
            }
        }
        // With no filterList, every surviving operation is returned in its original order.
        return if (filterList.isNotEmpty()) {
            val listOperationModleMaps = finalOptList.associateBy { it.operationId }
            filterList.mapNotNull { listOperationModleMaps[it] }
        } else {
            finalOptList
        }
    }

    /**
     * taskType 1 gives only claimTask, 2 gives the claimed-task set, and any other value gives an
     * empty list. Example: taskType 2, isBan false, moduleId "customer", isAllowModify true gives
     * update then auditchart.
     */
    fun getMyTaskWFOperations(moduleId: String, taskType: Int, isAllowModify: Boolean, editView: String, isBan: Boolean): List<OperationModel> {

        val finalOptList = arrayListOf<OperationModel>()
        if (taskType == 1) { //未认领 抢单
            //获取认领工单的操作
            val operation = "{\"id\":\"claimTask\",\"text\":\"${LanguagesHelper.operationClaimTask}\"}".toJSONObject()
            finalOptList.add(OperationModel(moduleId, operation))
        } else if (taskType == 2) { //已认领
            // When isBan is true, complete, joint-check and transfer come first, ahead of the edit
            // and audit entries.
            if (isBan) {
                //获取完成工单的操作
                val operation1 = "{\"id\":\"completeTask\",\"text\":\"${LanguagesHelper.operationAuditingTask}\"}".toJSONObject()
                finalOptList.add(OperationModel(moduleId, operation1))
                //获取移动协同检单的操作
                val operation2 = "{\"id\":\"jointCheckupTask\",\"text\":\"${LanguagesHelper.operationJointAuditingTask}\"}".toJSONObject()
                finalOptList.add(OperationModel(moduleId, operation2))
                val operation3 = "{\"id\":\"transferHandleTask\",\"text\":\"${LanguagesHelper.operationTransferTask}\"}".toJSONObject()
                finalOptList.add(OperationModel(moduleId, operation3))
            }
            // A data_modify module always gets view-before and edit-in-approval, and isAllowModify
            // is then ignored.
            if (moduleId == "data_modify") {
                //获取查看数据修改前的操作
                val operation4 = "{\"id\":\"lookObjectData\",\"text\":\"${LanguagesHelper.operationLookObjectData}\"}".toJSONObject()
                finalOptList.add(OperationModel(moduleId, operation4))
                //获取编辑审批中的数据的操作
                val operation5 = "{\"id\":\"editDataModify\",\"text\":\"${LanguagesHelper.operationModify}\"}".toJSONObject()
                finalOptList.add(OperationModel(moduleId, operation5))
            } else if (isAllowModify) {
                //获取编辑操作
                val operation6 = "{\"id\":\"update\",\"text\":\"${LanguagesHelper.operationModify}\",\"mobileVw\":\"$editView\"}".toJSONObject()
                finalOptList.add(OperationModel(moduleId, operation6))
            }
            // Added for every claimed task, so it is always the last entry for taskType 2.
            val operation7 = "{\"id\":\"auditchart\",\"text\":\"${LanguagesHelper.operationAuditChart}\"}".toJSONObject()
            finalOptList.add(OperationModel(moduleId, operation7))
        }
        return finalOptList
    }

    /**
     * Returns at most three pairs of original index and model. Each pair is inserted at position
     * 0, so the final order is the reverse of insertion order. Trace: delete and update survive,
     * other ops A and B follow. The list becomes [delete], then [update, delete], then [A, update,
     * delete], and B is not reached because the size is 3.
     */
    fun getLeftSwipeOperations(operationList: List<OperationModel>, recordData: JSONObject, filterList: List<String>): List<Pair<Int, OperationModel>> {
        // Maps each id to its position in the full, unfiltered list. With duplicate ids, toMap
        // keeps the last index.
        val allOperationMaps = operationList.mapIndexed() { index, operation ->
            operation.operationId to index
        }.toMap()


        // Survivors are either whitelisted swipe ids or mobile-enabled auto-disabled operations,
        // and both must not be forbidden for this record.
        var finalOptList = operationList.filter {
            (leftSwipeOperationList.contains(it.operationId) && !it.isForbidden(recordData))
                    // 自定义
                    || (it.enableMobile && it.autoDisabled && !it.isForbidden(recordData))
        }

        // With a filterList, the candidates are restricted and reordered, and the map is rebuilt.
        // Delete and update are then promoted only if filterList names them.
        var listOperationModleMaps = finalOptList.associateBy { it.operationId }
        if (filterList.isNotEmpty()) {
            finalOptList = filterList.mapNotNull { listOperationModleMaps[it] }
            listOperationModleMaps = finalOptList.associateBy { it.operationId }
        }
        val indexedOptList = mutableListOf<Pair<Int, OperationModel>>()
        val deleteIndex = allOperationMaps["delete"]
        val deleteModel = listOperationModleMaps["delete"]
        deleteModel?.apply {
            deleteIndex?.let {
                indexedOptList.add(0, it to this)
            }
        }
        val updateIndex = allOperationMaps["update"]
        val updateModel = listOperationModleMaps["update"]
        updateModel?.apply {
            updateIndex?.let {
                indexedOptList.add(0, it to this)
            }
        }
        for (opt in finalOptList) {
            // The cap counts the delete and update entries already added, so at most one other
            // operation fits when both are present.
            if (indexedOptList.size == 3) {
                break
            }
            // Delete and update are skipped here because they were already placed above.
            if (opt.operationId != "delete" && opt.operationId != "update") {
                val index = allOperationMaps[opt.operationId]
                if(index != null) {
                    indexedOptList.add(0, index to opt)
                }
            }
        }
        return indexedOptList
    }

}
