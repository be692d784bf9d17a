/*
 * Counts down pending completions through calcNumber. When the last one finishes, it evaluates
 * each of the field's summary formulas over detailList and writes the results to the form through
 * FormActivityFieldOfCalculateDetailFormulaValue3Callback.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.helper.FormulaHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal class FormActivityFieldOfCalculateDetailFormulaValue3(val activity: FormActivity,
                                                               private val calcNumber: Ref.IntRef,
                                                               private val model: FormFieldViewModel,
                                                               private val detailList: List<JSONObject>) : () -> Unit {
    override fun invoke() {
        // Decrementing through the IntRef changes the caller's counter. Only the call that brings
        // it to exactly 0 runs the summaries; starting from 3, that is the third call.
        calcNumber.element--
        if (calcNumber.element == 0) {
            model.fieldModel.formulaList.forEach { formula ->
                FormulaHelper.formulaOfSummaryValue(formula, detailList,
                        FormActivityFieldOfCalculateDetailFormulaValue3Callback(this))
            }
        }
    }
}
