package kd.bos.olap.performanceStatistics

/**
 * A running client session as the executing-sessions page shows it.
 */
class SessionItem(val id: Long, val currentTransactionItem: TransactionItem?, val currentCommand: CommandExecutorItem?)
