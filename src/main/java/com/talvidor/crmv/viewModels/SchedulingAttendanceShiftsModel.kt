package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/**
 * One shift of a scheduled attendance day (a "timeSets" entry): name, start/end times and, for
 * both ends, the clock-in time, state text and remark.
 */
class SchedulingAttendanceShiftsModel(val data: JSONObject, val isToday: Boolean) {
    val shiftsName: String = data.parseString("name")
    val startTime: String = data.parseString("startTime")
    val endTime: String = data.parseString("endTime")
}
