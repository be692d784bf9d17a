package com.talvidor.crmv.viewModels

/** The month's attendance statistics: the count rows, each followed by its days while open. */
class WorkAttendanceStatisticsModel(val itemList: List<WorkAttendanceStatisticsNormalModel>) {
    /** The rows to show; selected is the row just switched and is only informative. */
    fun getShowItems(selected: WorkAttendanceStatisticsNormalModel? = null): List<WorkAttendanceStatisticsNormalModel> =
            itemList.flatMap { if (it.openSubItem) listOf(it) + it.subItems else listOf(it) }
}
