/*
 * Writes top-profile records for a time window to the response stream, either for the whole server
 * or for one cube. The window is built by execSlowSqlParam from explicit dates or from a count of
 * recent hours.
 */
package kd.bos.olap.server.executor

import java.time.LocalDateTime
import java.time.LocalTime

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.backup.sequenceLog.SeqLogNameStrategy

internal class TopProfileCommandExecutor(currentServer: HttpOlapServer,
                                         olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr get() = """{"type":"topProfile.v1"}"""
    override val action get() = "olap:top"
    override val cmdName get() = "HttpTopProfileCommandExecutor"
    /**
     * The read can be cancelled or stopped by timeout.
     */
    override val isSupportedCancel get() = true
    override val isSupportedTimeout get() = true
    override fun executeCore(): String {
        // top and hours default to "0" when absent, and non-numeric values throw
        // NumberFormatException.
        val top = olapAgency.request.getProperty("top", "0").toInt()
        val start = olapAgency.request.getProperty("startTime")
        val end = olapAgency.request.getProperty("endTime")
        val hours = olapAgency.request.getProperty("hours", "0").toInt()
        val (startTime, endTime) = execSlowSqlParam(start, end, hours)
        // An empty cubeName selects the server-wide profile; otherwise only that cube's profile is
        // read.
        if (cubeName.isEmpty()) {
            currentServer.olapProfile.readOlapTopProfile(top, startTime, endTime, olapAgency.response.outputStream)
        } else {
            currentServer.olapProfile.readTopProfile(cubeName, top, startTime, endTime, olapAgency.response.outputStream)
        }
        // The result goes to the output stream, so an empty string is returned.
        return ""
    }

    companion object {
        /**
         * Builds the [start, end] window used for the profile query.
         */
        fun execSlowSqlParam(startTime: String, endTime: String, hours: Int): Pair<LocalDateTime, LocalDateTime> {
            val realStartTime: LocalDateTime
            val realEndTime: LocalDateTime
            // With hours equal to 0, the window covers whole days: from 00:00 of the start date to
            // LocalTime.MAX of the end date.
            if (hours == 0) {
                realStartTime = LocalDateTime.of(SeqLogNameStrategy.parseLocalDate(startTime), LocalTime.MIN)
                realEndTime = LocalDateTime.of(SeqLogNameStrategy.parseLocalDate(endTime), LocalTime.MAX)
            } else {
                // A nonzero hours value ignores both date strings. For hours = 6, the window runs
                // from six hours before now to now.
                realEndTime = LocalDateTime.now()
                realStartTime = realEndTime.minusHours(hours.toLong())
            }
            return Pair(realStartTime, realEndTime)
        }
    }
}
