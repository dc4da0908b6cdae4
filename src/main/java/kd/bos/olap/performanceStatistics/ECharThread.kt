package kd.bos.olap.performanceStatistics

/**
 * The threads of a profile chart: the column names and one row per thread.
 */
class ECharThread(val dimension: Array<String>, val data: Array<Array<Any>>)
