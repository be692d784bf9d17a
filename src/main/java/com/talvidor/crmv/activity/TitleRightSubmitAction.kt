/*
 * Title-bar submit action: it rebuilds the activity's viewModelParameters from the view model's
 * "Fixed" string, marks the save as temporary, and submits the form values.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseString

internal class TitleRightSubmitAction(
    private val outer: TitleViewRightHandle
) : (() -> Unit) {

    override fun invoke() {
        // The parameter map is reset first, so entries from an earlier submit do not carry over.
        outer.activity.viewModelParameters = linkedMapOf()
        outer.activity.isTempSaveSubmit = true
        // 获取fixed字段
        val fixed: String? = (outer.activity.viewModel?.data)?.parseString("Fixed")
        if (!fixed.isNullOrEmpty()) {
            val changeValue = (outer.activity.viewModel?.data)?.parseString("Fixed") ?: ""
            // "Fixed" is split into ";"-separated pairs of the form key,value. For example,
            // "a,1;b,2;c" adds a=1 and b=2 and skips "c", because only pieces with exactly two
            // parts are kept.
            val changeArray: List<String> = changeValue.split(";")
            if (changeArray.isNotEmpty()) {
                for (item in changeArray) {
                    val layArr = item.split(",")
                    if (layArr.size == 2) {
                        outer.activity.viewModelParameters?.put(layArr[0], layArr[1])
                    }
                }
            }
        }
        outer.activity.submitFormValues()
    }

}
