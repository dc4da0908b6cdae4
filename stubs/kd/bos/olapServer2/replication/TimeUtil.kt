// Stand-in for the engine library's time formatting helper.
package kd.bos.olapServer2.replication

import java.text.SimpleDateFormat
import java.util.Date

object TimeUtil {
    /** A new format on each read, as SimpleDateFormat is not thread-safe. */
    val timeSdf: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    fun toDateString(millis: Long, sdf: SimpleDateFormat): String = sdf.format(Date(millis))
}
