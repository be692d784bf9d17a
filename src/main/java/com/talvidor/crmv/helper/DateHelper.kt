package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.toStringOfServicePattern
import java.util.Calendar
import java.util.Date

object DateHelper {
    private val weekTexts = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")

    fun dateWeekText(date: Date): String =
            weekTexts[Calendar.getInstance().also { it.time = date }.get(Calendar.DAY_OF_WEEK) - 1]

    /**
     * month is 1 to 12; the time is the start of that day.
     */
    fun getDateForYmd(year: Int, month: Int, day: Int): Date =
            Calendar.getInstance().apply { clear(); set(year, month - 1, day) }.time

    fun dayStartDate(date: Date): Date = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    fun dayEndDate(date: Date): Date = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
    }.time

    fun dateToStringOfServicePattern(date: Date) = date.toStringOfServicePattern()

    /**
     * A number of seconds as "1天2小时3分钟4秒", leaving out zero parts; 0 or less gives "".
     */
    fun transformToDurationDescribe(seconds: Int): String {
        if (seconds <= 0) return ""
        val parts = listOf(seconds / 86400 to "天", seconds % 86400 / 3600 to "小时", seconds % 3600 / 60 to "分钟", seconds % 60 to "秒")
        return parts.filter { it.first > 0 }.joinToString("") { "${it.first}${it.second}" }
    }
}
