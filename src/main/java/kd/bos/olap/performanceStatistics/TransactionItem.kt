package kd.bos.olap.performanceStatistics

/**
 * The open transaction of a session; type is the transaction type's name.
 */
class TransactionItem(val cubeName: String, val type: String)
