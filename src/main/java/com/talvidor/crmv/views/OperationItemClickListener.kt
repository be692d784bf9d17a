package com.talvidor.crmv.views

import android.view.View
import com.talvidor.crmv.dataModels.OperationModel

/** Tap on one operation row: closes the sheet, then hands the operation to the bound handler. */
class OperationItemClickListener(private val operationModel: OperationModel, private val operationView: ShowRecordOperationView) : View.OnClickListener {
    override fun onClick(v: View?) {
        operationView.visibility = View.GONE
        operationView.operationHandler?.invoke(operationModel)
    }
}
