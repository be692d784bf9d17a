package com.talvidor.crmv.viewModels

/** Where and when one scheduled clock-in was made, and the attendance place it counts for. */
class SchedulingAttendanceLocationDetailModel(val clockInTime: String, val clockInLocation: String, val atdLocation: String)
