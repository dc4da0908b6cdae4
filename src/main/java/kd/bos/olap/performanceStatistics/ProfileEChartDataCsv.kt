package kd.bos.olap.performanceStatistics

import java.io.OutputStream

import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.takeWhile

/**
 * The CSV form of ProfileEChartDataJson: the same records, one row each under the profile header.
 */
class ProfileEChartDataCsv(private val flow: Flow<ProfileLogData>, private val output: OutputStream, private val endId: Long) {

    suspend fun fileOut() {
        val writer = ProfileCsvWriter(output)
        writer.writeHead()
        flow.take(10000).takeWhile { it.commandId <= endId }.collect {
            writer.writeContent(it.exportTableArray)
        }
    }
}
