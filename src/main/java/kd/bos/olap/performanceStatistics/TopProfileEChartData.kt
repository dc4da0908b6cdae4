/*
 * Keeps the slowest profile records, up to a fixed count, and writes them to one output stream as
 * JSON or CSV. addLines must run first; it feeds records from a flow, each tagged with a cube
 * name, into the shared SlowLogArray. The export methods then read the kept entries through
 * getTop.
 */
package kd.bos.olap.performanceStatistics

import java.io.OutputStream

import kd.bos.olap.log.SlowLogArray
import kd.bos.olap.log.TopProfileLogData
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems.allCommandStatisticsTypeInfo

import kotlinx.coroutines.flow.Flow

class TopProfileEChartData(private val output: OutputStream, top: Int) {


    /*数据*/
    internal val logArray = SlowLogArray(top)

    /**
     * Writes nothing when no records were kept, so the stream stays empty rather than holding an
     * empty table.
     */
    fun fileOut() {
        val top = getTop()

        if (top.isEmpty())
            return
        output.write(JsonHelper.mapper.writeValueAsString(TopProfileTable(top)).toByteArray())
    }
    private fun getTop(): Array<TopProfileLogData> {
        val top = logArray.getTopArray()
        return if (top.isNotEmpty())
            // Each kept entry must carry profile data, and the non-null assertion throws
            // otherwise.
            top.map { TopProfileLogData(it.profileLogData!!, it.cubeName) }.toTypedArray()
        else arrayOf()
    }

    suspend fun addLines(flow: Flow<ProfileLogData>, cubeName: String) {
        val continueToken = CancellableToken.continueToken
        // Stop collecting once the token reports cancellation
        flow.collect { profileLogData ->
            continueToken.checkContinue()
            logArray.add(profileLogData, cubeName)
        }
    }

    fun fileOutCubeCsv() {
        val profileCsvWriter =
            ProfileCsvWriter(output) { arrayOf(Res.thread, Res.commandType, Res.commandId, Res.traceId) +
                        allCommandStatisticsTypeInfo.map { s -> s.caption }.toTypedArray() }
        val top = getTop()
        // The header is written even with no kept records, so an empty result still gives a
        // one-line CSV.
        profileCsvWriter.writeHead()
        for (element in top) {
                // Rows come from the profile data alone, so there is no cube name column, matching
                // the header above.
                profileCsvWriter.writeContent(element.profileLogData.exportTableArray)
            }
    }

    fun fileOutOlapCsv() {
        val profileCsvWriter =
            ProfileCsvWriter(output) { arrayOf(Res.thread, Res.commandType, Res.commandId, Res.traceId) +
                    allCommandStatisticsTypeInfo.map { s -> s.caption }.toTypedArray() + Res.cubeName }
        val top = getTop()
        profileCsvWriter.writeHead()
        for (element in top) {
            // The header here adds the cube name as a last column, and rows come from the entry's
            // own export array rather than the bare profile data.
            profileCsvWriter.writeContent(element.exportTableArray)
        }
    }
}
