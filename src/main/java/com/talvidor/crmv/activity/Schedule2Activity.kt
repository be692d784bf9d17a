package com.talvidor.crmv.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.DateHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/**
 * 面向客户计划 (SCHEDULE_TYPE 3): the customer visits planned for one day
 * (customerFollow/sendMobileCustomerFollowInfo); a row opens the follow record, the title's right
 * button adds one.
 */
class Schedule2Activity : Activity() {

    companion object {
        const val REQUEST_CODE_FORM = 3401
    }

    private var dateTextView: TextView? = null
    private var listView: ListView? = null
    private var scheduleType = 3
    private var date = Date()
    private var records = listOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule2)
        scheduleType = intent.getIntExtra("SCHEDULE_TYPE", 3)

        val titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        titleView?.setTitle(intent.getStringExtra("ENTER_TITLE") ?: "")
        titleView?.bindBack { onBackPressed() }
        titleView?.setRightTitle(LanguagesHelper.operationAdd)
        titleView?.bindRight {
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "customer_follow")
            intent.putExtra("VIEW_ID", "customerFollowMAdd")
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_OPERATION_ID", "add")
            startActivityForResult(intent, REQUEST_CODE_FORM)
        }

        dateTextView = findViewById<View>(R.id.date_text_view) as? TextView
        dateTextView?.setOnClickListener {
            val c = Calendar.getInstance().also { it.time = date }
            DatePickerDialog(this, { _, y, m, d ->
                date = DateHelper.getDateForYmd(y, m + 1, d)
                loadData()
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }

        listView = findViewById<View>(R.id.list_view) as? ListView
        listView?.setOnItemClickListener { _, _, i, _ ->
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "customer_follow")
            intent.putExtra("VIEW_ID", "customerFollowMView")
            intent.putExtra("FORM_VALUES", records[i].toString())
            startActivityForResult(intent, REQUEST_CODE_FORM)
        }
        loadData()
    }

    private fun loadData() {
        dateTextView?.text = date.toStringOfYMDPattern() + " " + date.dateWeekText()
        val params = mapOf("scheduleType" to scheduleType, "date" to date.toStringOfYMDPattern())
        val loading = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.visitScheduleUrl, params) { isSuccess, data ->
            loading.dismiss()
            if (!isSuccess || !data.parseBoolean("success")) {
                Global.showMessage(data.parseString("msg").ifEmpty { LanguagesHelper.errorRequestDataFailure })
                return@requestOfBgThreadPost
            }
            records = data.parseJSONArray("data").toJSONList()
            val rows = records.map { "${it.parseString("customer.name")}  ${it.parseString("nextFollowDate")}\n${it.parseString("content")}" }
            listView?.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_FORM && resultCode == Activity.RESULT_OK) loadData()
    }
}
