/*
 * Title-bar temporary-save action: it sets the temporary-save flag and then submits the form
 * values.
 */
package com.talvidor.crmv.activity

internal class TitleRightTempSaveAction(
    private val outer: TitleViewRightHandle
) : (() -> Unit) {

    override fun invoke() {
        outer.activity.isTempSaveSubmit = true
        outer.activity.submitFormValues()
    }

}
