package com.talvidor.crmv.dataModels

/** One entry of the schedule screen's operation popup: icon "1" is add, "2" route planning. */
class ScheduleOperationModel(val icon: String, val text: String)
