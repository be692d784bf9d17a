package com.talvidor.crmv.viewModels

/** Header of the clock-in and statistics pages: name, subtitle (e.g. the rule), right text; statistics show a calendar button instead. */
class WorkAttendanceNormalHeaderModel(val title: String, val subtitle: String, val rightText: String = "", val isStatistics: Boolean = false)
