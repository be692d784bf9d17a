/*
 * Title-bar validation action: it clears the temporary-save flag and then runs
 * submitFormOfValidate.
 */
package com.talvidor.crmv.activity

internal class TitleRightValidateAction(
    private val outer: TitleViewRightHandle
) : (() -> Unit) {

    override fun invoke() {
        outer.activity.isTempSaveSubmit = false
        outer.activity.submitFormOfValidate()
    }

}
