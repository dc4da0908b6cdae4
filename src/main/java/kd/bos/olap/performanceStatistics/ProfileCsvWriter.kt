package kd.bos.olap.performanceStatistics

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem

internal object ProfileCsvWriter : () -> Array<String>{


    /**
     * Header row with the same four leading columns and statistic captions as the chart table's
     * dimension.
     */
    override fun invoke(): Array<String> {
            return arrayOf(
                Res.Thread,
                Res.CommandType,
                Res.CommandId,
                Res.TraceId) + CommandStatisticsItem.StandardCommandStatisticsItems.allCommandStatisticsTypeInfo.map { it.caption }.toTypedArray()
        }

}
