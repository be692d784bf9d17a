package com.talvidor.crmv.viewModels

import java.util.Date

/**
 * A row of the attendance statistics: a count (title, valueText) that opens to its days, or one
 * of those days (isSubItem, subItemText, subItemDate), which opens the calendar.
 */
class WorkAttendanceStatisticsNormalModel(val title: String, val valueText: String, val subItems: List<WorkAttendanceStatisticsNormalModel> = listOf()) {
    var isSubItem: Boolean = false
        private set
    var subItemText: String = ""
        private set
    var subItemDate: Date? = null
        private set
    var openSubItem: Boolean = false
        private set
    val haveSubItem: Boolean get() = subItems.isNotEmpty()
    val intoCalendarEnable: Boolean get() = isSubItem && subItemDate != null

    constructor(subItemText: String, subItemDate: Date?) : this("", "") {
        this.isSubItem = true
        this.subItemText = subItemText
        this.subItemDate = subItemDate
    }

    fun subItemSwitch() {
        openSubItem = !openSubItem
    }
}
