package com.bellerex.helpers

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates as the server sends them: ISO yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC.
 */
object DateHelper {

    private const val ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    private fun isoFormat(): SimpleDateFormat =
            SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun parse(dateTime: String): Long = isoFormat().parse(dateTime)!!.time

    fun convertDateToISODateTimeString(date: Date): String = isoFormat().format(date)

    /**
     * The date time moved by millis, in the same format; null stays null.
     */
    fun addMillisToDateTime(dateTime: String?, millis: Long): String? =
            dateTime?.let { convertDateToISODateTimeString(Date(parse(it) + millis)) }

    /**
     * Time left, in ms, of a game that started at started and lasts duration ms; 0 once it is
     * over or when it has not started.
     */
    fun calculateRemainingTimeFromDateTimeAndDuration(started: String?, duration: Long): Long {
        if (started == null) return 0
        return maxOf(0L, parse(started) + duration - System.currentTimeMillis())
    }

    /**
     * The date time (moved by offsetMillis) relative to now, e.g. "5 minutes ago" or "In 2 days".
     */
    fun getDateTimeDiffString(dateTime: String, abbreviated: Boolean, offsetMillis: Long): String =
            DateUtils.getRelativeTimeSpanString(parse(dateTime) + offsetMillis, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0).toString()
}
