/*
 * A Runnable that posts parameters to the URL held in urlString and dismisses the wait dialog when
 * the reply arrives. The reply's data array, converted to a list of JSONArray rows, goes to
 * response only when the request succeeded and the success flag is true.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONArrayList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONArray
import kotlin.jvm.internal.Ref

internal class FormActivityLoadCustomPrice11(private val urlString: Ref.ObjectRef<String>,
                                             private val parameters: Map<String, Any>,
                                             private val waitDialog: WaitDialog,
                                             private val response: (List<JSONArray>) -> Unit) : Runnable {
    override fun run() {
        // The URL is read from the ObjectRef only when run executes, so a change to element made
        // before then is used.
        HttpRequestHelper.requestOfBgThreadPost(urlString.element, parameters) { ok, data ->
            waitDialog.dismiss()

            // On either failure response is never called, so the caller sees only the closed
            // dialog.
            if (ok) {
                if (data.parseBoolean("success")) {
                    val list = data.parseJSONArray("data").toJSONArrayList()
                    response(list)
                }
            }
        }
    }
}
