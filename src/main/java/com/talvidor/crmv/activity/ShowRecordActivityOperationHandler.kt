/*
 * Handles a tapped form operation by showing a progress dialog and then asking the operation
 * whether the server has disabled it for the current record. The answer goes to
 * ShowRecordActivityOperationHandlerResultCallback, which receives the same operation twice.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.widget.WaitDialog

/*表单操作*/
internal class ShowRecordActivityOperationHandler(
        internal val activity: ShowRecordActivity
) : (OperationModel) -> Unit {

    override fun invoke(operation: OperationModel) {

        val waitDialog = WaitDialog.showProgressDialog(activity, "");
        /*判断当前的表单操作是否被服务端禁用*/
        operation.isForbiddenOfService(activity.recordData, ShowRecordActivityOperationHandlerResultCallback(this, waitDialog, operation, operation))
    }

}
