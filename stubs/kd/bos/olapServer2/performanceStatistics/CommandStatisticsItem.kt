// Stand-in for the engine library's command statistics items: the time points and counters a command reports.
package kd.bos.olapServer2.performanceStatistics

/** [index] is the item's position in StandardCommandStatisticsItems.allCommandStatisticsTypeInfo. */
class CommandStatisticsItem(val index: Int, val captionResKey: String, val caption: String, val description: String) {
    override fun toString() = captionResKey

    companion object {
        val finishing get() = StandardCommandStatisticsItems.finishing
        val selectCount get() = StandardCommandStatisticsItems.selectCount
        val writeCount get() = StandardCommandStatisticsItems.writeCount
        val selectOutputCount get() = StandardCommandStatisticsItems.selectOutputCount
    }

    /** Time points hold nanoseconds since begin; begin holds the start in epoch nanoseconds; the others are counts. */
    object StandardCommandStatisticsItems {
        val begin = CommandStatisticsItem(0, "Begin", "Begin", "Start time of the command (epoch ns)")
        val waitingMetadataLock = CommandStatisticsItem(1, "WaitingMetadataLock", "Waiting metadata lock", "Time when the metadata lock was requested (ns after begin)")
        val calculating = CommandStatisticsItem(2, "Calculating", "Calculating", "Time when calculating started (ns after begin)")
        val writing = CommandStatisticsItem(3, "Writing", "Writing", "Time when writing started (ns after begin)")
        val finishing = CommandStatisticsItem(4, "Finishing", "Finishing", "Time when finishing started (ns after begin)")
        val end = CommandStatisticsItem(5, "End", "End", "Time when the command ended (ns after begin)")
        val selectCount = CommandStatisticsItem(6, "SelectCount", "Select count", "Number of cells read")
        val writeCount = CommandStatisticsItem(7, "WriteCount", "Write count", "Number of cells written")
        val metadataLockTimeSpan = CommandStatisticsItem(8, "MetadataLockTimeSpan", "Metadata lock time", "Time spent holding the metadata lock (ns)")
        val dataLockTimeSpan = CommandStatisticsItem(9, "DataLockTimeSpan", "Data lock time", "Time spent holding the data lock (ns)")
        val selectOutputCount = CommandStatisticsItem(10, "SelectOutputCount", "Select output count", "Number of rows returned")
        val addCount = CommandStatisticsItem(11, "AddCount", "Add count", "Number of cells added")
        val validWriteCount = CommandStatisticsItem(12, "ValidWriteCount", "Valid write count", "Number of writes that changed a cell")

        val allCommandStatisticsTypeInfo: List<CommandStatisticsItem> = listOf(
            begin, waitingMetadataLock, calculating, writing, finishing, end, selectCount, writeCount,
            metadataLockTimeSpan, dataLockTimeSpan, selectOutputCount, addCount, validWriteCount
        )

        val timePointInfo: List<CommandStatisticsItem> = allCommandStatisticsTypeInfo.subList(0, 6)
    }
}
