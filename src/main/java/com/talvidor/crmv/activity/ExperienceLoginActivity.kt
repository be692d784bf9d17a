/*
 * Lets the user pick a demo edition from a list fetched from the server, then logs in with it.
 * onCreate triggers loadNiceSpinner, which fills the spinner labels and expEditionList in matching
 * order and keeps selectedEdition in step with the spinner. loginClickEvent posts the chosen
 * edition with a fixed manager role and turns the query parameters of the returned URL into login
 * parameters. login then hands these to LoginHelper, and on success opens MainActivity and
 * finishes this activity.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.niceSpinner.NiceSpinner

class ExperienceLoginActivity : Activity() {

    /**
     * Rebuilt from each successful list response and read by the spinner listener.
     */
    private val expEditionList = mutableListOf<ExpEdition>()
    /**
     * An empty value means no edition is known yet, for example when the list request failed or
     * returned no entries, and loginClickEvent stops while it stays empty.
     */
    private var selectedEdition = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_experience_login)

        loadNiceSpinner()

    }

    private fun loadNiceSpinner() {
        val niceSpinner = findViewById(R.id.demo_spinner) as? NiceSpinner

        // The wait dialog is dismissed first thing in the callback, so it closes whether the
        // request succeeds or fails.
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPostAndAryResponse("https://demo.crm.example/loginMatch/phoneList", null) { success, dataAry ->
            dialog.dismiss()

            if (success) {
                val list = dataAry.toJSONList()
                val labelList = ArrayList<String>()
                // Clearing before refilling keeps this list the same length and order as labelList
                // if the load runs again.
                expEditionList.clear()
                for (jsonObject in list) {
                    val edition = jsonObject.parseString("loginEdition")
                    val label = jsonObject.parseString("label")
                    labelList.add(label)
                    // Kept in the same order as labelList, so a spinner position indexes straight
                    // into this list.
                    expEditionList += ExpEdition(edition, label)
                }
                niceSpinner?.attachDataSource(labelList)
                // Preselects the first edition so loginClickEvent has a value even if no selection
                // event ever arrives.
                if (expEditionList.size > 0)
                    selectedEdition = expEditionList[0].edition

            }
        }


        // The listener is set at once, before the list arrives, and its position is used directly
        // as an index into expEditionList.
        niceSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val edition = expEditionList[position]
                selectedEdition = edition.edition
            }


            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        })
    }


    /**
     * Guards against logging in before an edition has been chosen or loaded.
     */
    fun loginClickEvent(v: View) {
        if (selectedEdition.isEmpty()) {
            Global.showMessage("请选取版本")
            return
        }
        val params = mutableMapOf<String, Any>()
        params["loginEdition"] = selectedEdition
        params["loginRole"] = "manager"

        val dialog = WaitDialog.showProgressDialog(this, "获取版本信息")
        HttpRequestHelper.requestOfBgThreadPost("https://demo.crm.example/user/loginTestPlatform", params) { success, data ->
            dialog.dismiss()
            // Both the transport result and the body's own success flag must be true. Otherwise
            // the body's msg is shown, or a generic failure text when msg is empty.
            if (success && data.parseBoolean("success")) {
                // The flag is set before login runs and is not reset here if that login later
                // fails.
                LoginHelper.tiyan = true
                val urlString = data.parseString("data")
                // The response's data field holds a URL, and its query parameters become the login
                // parameters, with loginKind and the client type added.
                val dict = ParametersHelper.getParamOfUrlString(urlString) as MutableMap<String, Any>
                dict.put("loginKind", 2)
                dict.put("clentType", "android")
                login(dict)
            } else {
                val errorMSG = data.parseString("msg")
                Global.showMessage(if (errorMSG.isEmpty()) LanguagesHelper.errorRequestDataFailure else errorMSG)
            }
        }
    }

    /**
     * On failure the error is shown and the user stays here. On success MainActivity starts and
     * this activity finishes, so back navigation does not return to it.
     */
    private fun login(parameters: Map<String, Any>) {
        val dialog = WaitDialog.showProgressDialog(this, "登陆中")
        LoginHelper.login(this, parameters) { success, error ->
            dialog.dismiss()
            if (!success) {
                Global.showMessage(error)
                return@login
            }

            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
            this@ExperienceLoginActivity.finish()
        }

    }

    private data class ExpEdition(val edition: String, val label: String)

}
