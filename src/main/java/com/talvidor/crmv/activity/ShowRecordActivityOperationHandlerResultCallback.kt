/*
 * Receives the server's answer on whether a form operation is disabled and sends the operation to
 * the matching method on ShowRecordActivity. It closes the wait dialog first and offers a reload
 * when the operation is disabled. It then blocks every operation except update and delete on
 * offline-cached records, and records the operation as the activity's current one. Operations
 * enabled for mobile are routed by optType, the rest by operationId string, and ids ending in
 * datamodifyrequest are handled before the id switch. Three share module ids send update-like
 * operations to an edit view instead of the usual update flow.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog

/*判断当前的表单操作是否被服务端禁用的回调*/
internal class ShowRecordActivityOperationHandlerResultCallback(
        private val handler: ShowRecordActivityOperationHandler,
        private val waitDialog: WaitDialog,
        private val operation: OperationModel,
        private val clickedOperation: OperationModel
) : (Boolean) -> Unit {

    /**
     * Taken from the handler so every branch below works on the same ShowRecordActivity that
     * started the request.
     */
    private val activity = handler.activity

    override fun invoke(isServiceOff: Boolean) {
        // Dismissed before any branch, including the early return below, so the progress dialog is
        // closed whatever the outcome.
        waitDialog.dismiss()
        // A disabled operation is never sent on; the user can only cancel or refresh, and refresh
        // calls loadFormValues on the activity.
        if (isServiceOff) {
            val dialog = AlertDialog(activity).builder()
                    .setTitle(LanguagesHelper.remindRemind)
                    .setMsg(LanguagesHelper.remindOperationIsDisabledMessage)

            dialog.setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
            dialog.setPositiveButton(LanguagesHelper.remindRefresh) {
                activity.loadFormValues()
            }
            dialog.show()
        } else {
            // 离线模式离线新建禁用
            if (OffLineHelper.isOffLineMoudel(activity, activity.moduleId) && activity.recordData.parseBoolean("location_offline_insert")
                && operation.operationId != "update" && operation.operationId != "delete") {
                // Reached only when the module is in offline mode and the record carries the
                // location_offline_insert flag; of all operation ids only update and delete get
                // past this, so, for example, a copy on such a record stops here with a message.
                Global.showMessage("缓存数据不支持此操作")
                return
            }

            // Stored after the disabled and offline checks and before dispatch, so an operation
            // that is blocked above never replaces the activity's current operation.
            activity.currentOperation = clickedOperation

            // enableMobile picks the routing scheme: true dispatches on optType, false on
            // operationId; an optType without its own branch does nothing.
            if (operation!!.enableMobile) {
                when (operation!!.optType) {
                    OperationModel.OperationType.ADD, //
                    OperationModel.OperationType.COPY ->
                        activity.operationInsertAndCopyMethod(operation!!)
                    OperationModel.OperationType.UPDATE -> {
                        // For customer_share, sale_chance_share and sales_lead_share an update
                        // opens the edit view with isView = false instead of the normal update
                        // flow; the same check recurs for OTHER and for the update and complete
                        // ids.
                        if (activity.moduleId == "customer_share" || activity.moduleId == "sale_chance_share" || activity.moduleId == "sales_lead_share") {
                            activity.operationViewMethod(activity.moduleId, isView = false)
                        } else {
                            // Outside those modules, an UPDATE whose display text is exactly 打印存根
                            // loads detail instead of updating.
                            if (operation!!.text == "打印存根") {
                                activity.loadDetail(operation!!)
                            } else {
                                activity.operationUpdateMethod(operation!!)
                            }
                        }
                    }
                    // OTHER acts only in the three share modules, where it opens the view with the
                    // default isView; in any other module it is ignored.
                    OperationModel.OperationType.OTHER -> {
                        if (activity.moduleId == "customer_share" || activity.moduleId == "sale_chance_share" || activity.moduleId == "sales_lead_share") {
                            activity.operationViewMethod(activity.moduleId)
                        }
                    }
                    OperationModel.OperationType.CONFIRM -> {//移动端分享的接收和拒绝
                        activity.operationConfirmUpdateMethod(operation!!)
                    }
                    OperationModel.OperationType.OCR -> activity.operationOCRMethod(operation!!)
                    OperationModel.OperationType.OUT_PAGE -> activity.operationOutPageMethod(operation!!)
                    else -> {
                    }
                }
            } else {
                // Matched case-insensitively and before the id switch, so an id such as
                // createDataModifyRequest goes to the data-modify flow, whereas the switch below
                // compares ids case-sensitively.
                if (operation!!.operationId.lowercase().endsWith("datamodifyrequest")
                        ) {
                    //数据修改申请
                    activity.operationDataModifyMethod(operation!!)
                } else {
                    // Exact match on operationId; several ids share one handler (reach, sign,
                    // depart and signout all go to operationOutsideRecordMethod), and an id that
                    // is not listed does nothing.
                    when (operation!!.operationId) {
                        "update" -> {
                            if (activity.moduleId == "customer_share" || activity.moduleId == "sale_chance_share" || activity.moduleId == "sales_lead_share") {
                                activity.operationViewMethod(activity.moduleId, isView = false)
                            } else {
                                activity.operationUpdateMethod(operation!!)
                            }
                        }//更新
                        "applyaudit" -> activity.operationApplyAndApplyAuditMethod(operation!!)//启动审批流
                        "apply" -> activity.operationApplyAndApplyAuditMethod(operation!!)
                        "delete" -> activity.operationDeleteMethod(operation!!)  //删除
                        "photo" -> activity.operationPhotographMethod(operation!!) //拍摄
                        "task" -> activity.operationTaskMethod(operation!!) //新建任务
                        "complete" -> {
                            if (activity.moduleId == "customer_share" || activity.moduleId == "sale_chance_share" || activity.moduleId == "sales_lead_share") {
                                activity.operationViewMethod(activity.moduleId, isView = false)
                            } else {
                                activity.operationUpdateMethod(operation!!)
                            }
                        }//任务完成
                        "reach" -> activity.operationOutsideRecordMethod(operation!!)
                        "sign" -> activity.operationOutsideRecordMethod(operation!!)
                        "depart" -> activity.operationOutsideRecordMethod(operation!!)
                        "signout" -> activity.operationOutsideRecordMethod(operation!!)
                        "follow" -> activity.operationInsertAndCopyMethod(operation!!)
                        "revisit" -> activity.operationInsertAndCopyMethod(operation!!)
                        "feedback" -> activity.operationInsertAndCopyMethod(operation!!)
                        "fare" -> activity.operationInsertAndCopyMethod(operation!!)
                        "review" -> activity.operationReviewMethod(operation!!)
                        "receiveTask" -> activity.operationConfirmUpdateMethod(operation!!)
                        "refuseTask" -> activity.operationConfirmUpdateMethod(operation!!)
                        "fetch" -> activity.operationConfirmUpdateMethod(operation!!)
                        "financeincome" -> activity.operationInsertAndCopyMethod(operation!!)
                        "recover" -> activity.operationRecoverMethod(operation!!)//恢复
                        "share" -> activity.operationShareMethod(operation!!) //分享
                        "transfer" -> activity.operationTransferMethod(operation!!)  //移交
                        "allocation" -> activity.operationAllocationMethod(operation!!) //审核分配 入口
                        "printmodel" -> activity.operationPrintModelMethod(operation!!) // 打印模版
                        "exportpjqd" -> activity.operationPrintModelMethod(operation!!) // 导出票据清单
                        "exportnbbj" -> activity.operationPrintModelMethod(operation!!) // 导出内部报价单
                        "exportbjdc" -> activity.operationPrintModelMethod(operation!!) // 导出报价单草...
                        "linkview" -> activity.operationLinkViewMethod(operation!!) // 来源数据
                        "createfareclaims" -> activity.operationInsertAndCopyMethod(operation!!) // 创建费用报销
                        "auditchart" -> activity.operationAuditProcessChartMethod(operation!!) // 审批流程图
                        "commentList" -> activity.operationCommentListMethod(operation!!) // 回复列表
                        "allocate" -> activity.operationSelectRecordMethod(operation!!)
                        "financeincomekn" -> activity.batchOperationSKMethod(operation!!, listOf(activity.recordData))
                        "editDataModify" -> activity.operationEditDataModifyMethod(operation!!) // 修改数据修改申请
                        "lookObjectData" -> activity.operationLookObjectDataMethod(operation!!)
                        "location" -> activity.operationLocationMethod(operation!!) // 定位打卡
                        "transportLocus" -> activity.operationTransportLocusMethod(operation!!) // 交通轨迹
                    }
                }
            }
        }
    }

}
