package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.talvidor.crmv.R
import com.talvidor.crmv.fragment.WorkbenchFragment
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomTitleView

/** Picks one day (a bound of a filter's date range); the result carries it as DATE_VALUE in milliseconds. */
class SelectDateActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_date)
        val titleView = findViewById<CustomTitleView>(R.id.title_view)
        titleView?.setTitle("选择日期")
        titleView?.bindBack { finish() }
        val pickerView = findViewById<CustomDatePickerView>(R.id.date_picker_view)
        pickerView?.hideTimePicker(true)
        pickerView?.bindCancel { finish() }
        pickerView?.bindSelectedDate { date ->
            setResult(Activity.RESULT_OK, Intent().putExtra(WorkbenchFragment.INTENT_EXTRA_BACK_PASS_DATE_VALUE, date.time))
            finish()
        }
    }
}
