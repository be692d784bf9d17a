package com.talvidor.crmv.viewModels

/** One field of the supplement clock-in form: name sent, title shown, the value and its text. */
class WorkAttendanceSupplementClockInItemModel(val name: String, val title: String) {
    var value: org.json.JSONObject? = null
    var valueText: String = ""
}
