/*
 * Reads profile records from a flow, builds a ProfileECharTable from them and writes it to the
 * output as JSON.
 */
package kd.bos.olap.performanceStatistics

import java.io.OutputStream

import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.takeWhile

class ProfileEChartDataJson(private val flow : Flow<ProfileLogData>, private val output: OutputStream, private val endId : Long){

    suspend fun fileOut(){
        val data = ArrayList<ProfileLogData>()
        var minBeginTime : Long = 0
        // Reads at most 10000 records and stops at the first whose commandId exceeds endId.
        flow.take(10000).takeWhile { it.commandId <= endId }.collect {
            // Zero means not yet set, so the first record seeds the smallest begin time; an empty
            // flow leaves it 0.
            if (minBeginTime == 0L || minBeginTime > it.begin)
            {
                minBeginTime = it.begin
            }
            data.add(it)
        }
        val profileData = ProfileECharTable(data.toTypedArray(), minBeginTime)
        val s = JsonHelper.mapper.writeValueAsString(profileData)
        output.write(s.toByteArray())
    }
}
