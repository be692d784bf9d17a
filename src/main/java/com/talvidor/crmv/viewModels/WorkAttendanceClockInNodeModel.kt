package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/**
 * One clock-in point of the day (上班/下班): when it was made, its state, where and how.
 * "atdState" 1 normal, 2 late, 3 left early, 4 missing, 5 under application; "atdType" 2 outside
 * the office, 3 supplemented.
 */
class WorkAttendanceClockInNodeModel(val data: JSONObject, val isActivated: Boolean, val isLastNode: Boolean) {
    val title: String = data.parseString("title")
    val clockInTime: String = data.parseString("atdTime")
    val remark: String = data.parseString("remark")
    val locationDescription: String = data.parseString("location")
    val isEnableSupplement: Boolean = data.parseBoolean("isEnableSupplement")
    val clockInState: ClockInState = when (data.parseInt("atdState")) {
        1 -> ClockInState.NORMAL; 2 -> ClockInState.LATE; 3 -> ClockInState.LEAVE_EARLY
        4 -> ClockInState.LACK; 5 -> ClockInState.APPLYING; else -> ClockInState.NONE
    }
    val atdType: AtdType = when (data.parseInt("atdType")) { 2 -> AtdType.OUTSIDE_OFFICE; 3 -> AtdType.SUPPLEMENT; else -> AtdType.NORMAL }

    fun getClockInStateText(): String = when (clockInState) {
        ClockInState.NORMAL -> "正常"; ClockInState.LATE -> "迟到"; ClockInState.LEAVE_EARLY -> "早退"
        ClockInState.LACK -> "缺卡"; ClockInState.APPLYING -> "申请中"; ClockInState.NONE -> ""
    }

    enum class ClockInState { NONE, NORMAL, LATE, LEAVE_EARLY, LACK, APPLYING }
    enum class AtdType { NORMAL, OUTSIDE_OFFICE, SUPPLEMENT }
}
