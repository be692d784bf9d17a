/*
 * Handles the serial-number check response. It closes the wait dialog, records the matching serial
 * entry on the activity, and either sets the field or asks whether to save the unverified value. A
 * failed request and a missing match both lead to the same confirmation prompt, but each case uses
 * its own button handlers.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

internal class SnCheckCallback(
    val activity: FormActivity,
    private val dialog: WaitDialog,
    val fieldViewModel: FormFieldViewModel,
    val fieldValue: String
) : (Boolean, JSONObject) -> Unit {

    override fun invoke(success: Boolean, result: JSONObject) {

        dialog.dismiss()

        // Both the transport flag and the response's own "success" field must be true for the data
        // to be used.
        if (success && result.parseBoolean("success")) {

            val currentSnList = mutableListOf<String>()

            val datas = result.parseJSONArray("data").toJSONList()

            // The labelled run stops at the first entry whose serialNo equals the input. For
            // example, with data serials A and B and input B, snJson becomes B's record and
            // isSNJiaoYan is set.
            run exit@{
                datas.forEach {

                    if (it.parseString("serialNo") == fieldValue) {

                        activity.snJson = it
                        activity.isSNJiaoYan = true
                        return@exit
                    }

                }
            }

            // A second pass collects every serial in the response and decides whether the field is
            // set.
            datas.forEach {

                currentSnList.add(it.parseString("serialNo"))
            }

            // The field is set directly only when the input appears among the returned serials.
            if (currentSnList.contains(fieldValue)) {
                activity.setFieldValue(fieldViewModel, fieldValue)
            } else {
                // The response succeeded but had no match, so confirming goes through
                // SnSaveOnConfirm with this callback.
                AlertDialog(activity).builder()
                        .setTitle("温馨提示")
                        .setMsg("当前S/N码校验失败，是否保存？")
                        .setPositiveButton(LanguagesHelper.remindConfirm, SnSaveOnConfirm(this))
                        .setNegativeButton(LanguagesHelper.remindCancel, SnSaveOnCancel)
                        .show()
            }

        } else {

            // The request or the server check failed, so SnFailSaveOnConfirm and
            // SnFailSaveOnCancel handle the prompt.
            AlertDialog(activity).builder()
                    .setTitle("温馨提示")
                    .setMsg("当前S/N码校验失败，是否保存？")
                    .setPositiveButton(LanguagesHelper.remindConfirm, SnFailSaveOnConfirm(this))
                    .setNegativeButton(LanguagesHelper.remindCancel, SnFailSaveOnCancel)
                    .show()
        }

    }

}
