// Stand-in for the engine library's per-command statistics: one value per statistics item, -1 until reported.
package kd.bos.olapServer2.performanceStatistics

import java.time.Instant
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems

interface ICommandStatistics : Iterable<Pair<Any, Any>> {
    val beginNanoTime: Long
    /** The last time point reported. */
    val currentState: CommandStatisticsItem
    fun reportState(item: CommandStatisticsItem, value: Long)
    fun getState(item: CommandStatisticsItem): Long
    /** Milliseconds since the command began. */
    fun executeTime(): Long
}

object StandardCommandStatistics {
    val end get() = StandardCommandStatisticsItems.end

    fun createCommandStatistics(): ICommandStatistics = Statistics()

    /** Adds [delta] to [item] of the statistics in the current OlapContext. */
    fun inc(item: CommandStatisticsItem, delta: Long) {
        current()?.let { it.reportState(item, maxOf(it.getState(item), 0L) + delta) }
    }

    /** Records the nanoseconds since begin as [item] of the statistics in the current OlapContext. */
    fun reportTimeState(item: CommandStatisticsItem) {
        current()?.let { it.reportState(item, System.nanoTime() - it.beginNanoTime) }
    }

    private fun current() = OlapContext.tryGetContext(ICommandStatistics::class.java)

    private class Statistics : ICommandStatistics {
        override val beginNanoTime = System.nanoTime()
        private val states = LongArray(StandardCommandStatisticsItems.allCommandStatisticsTypeInfo.size) { -1L }
        override var currentState = StandardCommandStatisticsItems.begin
            private set

        init {
            val now = Instant.now()
            states[StandardCommandStatisticsItems.begin.index] = now.epochSecond * 1_000_000_000L + now.nano
        }

        override fun reportState(item: CommandStatisticsItem, value: Long) {
            states[item.index] = value
            if (item in StandardCommandStatisticsItems.timePointInfo) currentState = item
        }

        override fun getState(item: CommandStatisticsItem) = states[item.index]

        override fun executeTime() = (System.nanoTime() - beginNanoTime) / 1_000_000L

        override fun iterator(): Iterator<Pair<Any, Any>> =
            StandardCommandStatisticsItems.allCommandStatisticsTypeInfo.map { Pair<Any, Any>(it, states[it.index]) }.iterator()
    }
}
