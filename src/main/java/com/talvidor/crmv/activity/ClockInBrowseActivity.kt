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
import com.talvidor.crmv.viewModels.OutworkerClockInViewDataModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/**
 * 考勤记录: the clock-ins of one day (atdDataStat/atdDataBrowse); a row opens it in
 * OutworkerClockInActivity (VIEW_TYPE 2).
 */
class ClockInBrowseActivity : Activity() {

    private var dateTextView: TextView? = null
    private var listView: ListView? = null
    private var date = Date()
    private var records = listOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clock_in_browse)

        val titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        titleView?.setTitle(intent.getStringExtra("ENTER_TITLE") ?: "")
        titleView?.bindBack { onBackPressed() }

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
            val intent = Intent(this, OutworkerClockInActivity::class.java)
            intent.putExtra("ENTER_TITLE", LanguagesHelper.uiOutworkerClockInClockInView)
            intent.putExtra("VIEW_TYPE", 2)
            intent.putExtra("ATD_DATA", records[i].toString())
            startActivity(intent)
        }
        loadData()
    }

    private fun loadData() {
        dateTextView?.text = date.toStringOfYMDPattern() + " " + date.dateWeekText()
        val loading = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getClockInBrowseUrl, mapOf("date" to date.toStringOfYMDPattern())) { isSuccess, data ->
            loading.dismiss()
            if (!isSuccess || !data.parseBoolean("success")) {
                Global.showMessage(data.parseString("msg").ifEmpty { LanguagesHelper.errorRequestDataFailure })
                return@requestOfBgThreadPost
            }
            records = data.parseJSONArray("data").toJSONList()
            val rows = records.map { record ->
                (listOf(record.parseString("employee.name")) + (1..2).map { OutworkerClockInViewDataModel(record, it) }
                        .filter { it.subtitle.isNotEmpty() }.map { "${it.rightText} ${it.subtitle}\n${it.title}" })
                        .filter { it.isNotEmpty() }.joinToString("\n")
            }
            listView?.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        }
    }
}
