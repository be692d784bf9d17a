package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/**
 * The going-to-work (isGoToWork) or going-off-work half of a shift: "signIn*" or "signOut*" keys
 * of the shift ({signInTime, signInStateText, signInRemark}).
 */
class SchedulingAttendanceShiftsItemModel(val shifts: SchedulingAttendanceShiftsModel, val isGoToWork: Boolean) {
    private val prefix = if (isGoToWork) "signIn" else "signOut"
    val shiftsName: String = shifts.shiftsName
    val title: String = (if (isGoToWork) "上班 " + shifts.startTime else "下班 " + shifts.endTime).trim()
    val atdTimeText: String = shifts.data.parseString(prefix + "Time")
    val atdStateText: String = shifts.data.parseString(prefix + "StateText")
    val isDidAtd: Boolean = atdTimeText.isNotEmpty()
    val isDidRemark: Boolean = shifts.data.parseString(prefix + "Remark").isNotEmpty()
}
