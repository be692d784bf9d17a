package com.talvidor.crmv.helper

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import java.util.TimeZone

/** Keeps schedules in step with the device calendar (CalendarContract). */
object CalendarUtil {
    private const val ACCOUNT = "crmv"

    /** Adds event to the first calendar (creating a local one when the device has none) with its reminder; false when it fails. */
    fun addCalendarEvent(context: Context, event: CalenderEvent): Boolean {
        val calendarId = calendarId(context) ?: return false
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, event.title)
            put(CalendarContract.Events.DESCRIPTION, event.description)
            put(CalendarContract.Events.EVENT_LOCATION, event.location)
            put(CalendarContract.Events.DTSTART, event.start)
            put(CalendarContract.Events.DTEND, event.end)
            put(CalendarContract.Events.HAS_ALARM, 1)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            event.rRule?.let { put(CalendarContract.Events.RRULE, it) }
        }
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: return false
        val reminder = ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(uri))
            put(CalendarContract.Reminders.MINUTES, event.remindMinutes)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        return context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) != null
    }

    /** The events titled title that start at start. */
    fun queryAccountEvent(context: Context, title: String, start: Long): List<CalenderEvent> =
            query(context, "${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.DTSTART} = ?", arrayOf(title, start.toString()))

    fun deleteCalendarEvent(context: Context, id: Long) {
        context.contentResolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null)
    }

    /** Deletes the events with this title and start (and end and description, when given). */
    fun deleteCalendarEvent(context: Context, title: String, start: Long, end: Long?, description: String) {
        query(context, "${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.DTSTART} = ?", arrayOf(title, start.toString()))
                .filter { (end == null || it.end == end) && (description.isEmpty() || it.description == description) }
                .forEach { deleteCalendarEvent(context, it.id) }
    }

    private fun query(context: Context, selection: String, args: Array<String>): List<CalenderEvent> {
        val projection = arrayOf(CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.RRULE)
        val list = mutableListOf<CalenderEvent>()
        context.contentResolver.query(CalendarContract.Events.CONTENT_URI, projection, selection, args, null)?.use { c ->
            while (c.moveToNext()) list.add(CalenderEvent(c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "",
                    c.getLong(4), c.getLong(5), 0, c.getString(6), c.getLong(0)))
        }
        return list
    }

    private fun calendarId(context: Context): Long? {
        context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID), null, null, null)?.use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.NAME, ACCOUNT)
            put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT)
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        }
        val uri: Uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
        return context.contentResolver.insert(uri, values)?.let { ContentUris.parseId(it) }
    }
}
