package com.talvidor.crmv.helper

/**
 * An event of the device calendar: start/end in epoch ms, a reminder remindMinutes before the start,
 * and an optional repeat rule (RRULE). id is the calendar's own id once stored (0 before).
 */
class CalenderEvent(val title: String, val description: String, val location: String, val start: Long, val end: Long,
                    val remindMinutes: Int, val rRule: String?, val id: Long = 0)
