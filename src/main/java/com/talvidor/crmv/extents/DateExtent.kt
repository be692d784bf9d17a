package com.talvidor.crmv.extents

import com.talvidor.crmv.helper.DateHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The server sends and takes dates as "2024-01-01T10:00:00". */
private const val SERVICE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
private const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"
private const val YMD_PATTERN = "yyyy-MM-dd"
private const val YMDHM_PATTERN = "yyyy-MM-dd HH:mm"

/**
 * Text that does not start with the pattern gives null. Trailing text (milliseconds, a zone) is
 * ignored.
 */
private fun String.toDate(pattern: String): Date? = try {
    SimpleDateFormat(pattern, Locale.getDefault()).parse(this)
} catch (e: ParseException) {
    null
}

fun String.toDateOfServiceFormat() = toDate(SERVICE_PATTERN)

fun String.toDateOfYmdFormat() = toDate(YMD_PATTERN)

fun String.toDateOfYmdHmsFormat() = toDate(DEFAULT_PATTERN)

fun Date.toString(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

fun Date.toStringOfServicePattern() = toString(SERVICE_PATTERN)

fun Date.toStringOfDefaultPattern() = toString(DEFAULT_PATTERN)

fun Date.toStringOfYMDPattern() = toString(YMD_PATTERN)

fun Date.toStringOfYMDHMPattern() = toString(YMDHM_PATTERN)

/**
 * The day of this date with the time set to its last second, e.g. "2024-01-01 23:59:59".
 */
fun Date.toStringOfDefaultAndDayEndPattern() = toString("yyyy-MM-dd 23:59:59")

private fun Date.field(field: Int) = Calendar.getInstance().also { it.time = this }.get(field)

fun Date.dateYear() = field(Calendar.YEAR)

/** 1 to 12. */
fun Date.dateMonth() = field(Calendar.MONTH) + 1

fun Date.dateDay() = field(Calendar.DAY_OF_MONTH)

/** Two digits, e.g. "03". */
fun Date.dateMonthStr() = toString("MM")

fun Date.dateDayStr() = toString("dd")

fun Date.dateWeekText() = DateHelper.dateWeekText(this)
