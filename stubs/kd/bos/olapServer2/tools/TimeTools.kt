// Stand-in for the engine library's time conversion helpers.
package kd.bos.olapServer2.tools

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

object TimeTools {
    /** The form of the time in archive folder names (`Deleted-<time>`). */
    const val FORMATTED_TIME = "yyyyMMddHHmmssSSS"

    /** The form of the day in sequence-log file names. */
    val dayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

    fun formattedTimeToDate(s: String): Date = SimpleDateFormat(FORMATTED_TIME).parse(s)

    fun instantToLocalDate(i: Instant): LocalDate = i.atZone(ZoneId.systemDefault()).toLocalDate()

    fun longToInstant(ms: Long): Instant = Instant.ofEpochMilli(ms)
}
