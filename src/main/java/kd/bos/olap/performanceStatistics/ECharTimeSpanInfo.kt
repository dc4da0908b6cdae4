package kd.bos.olap.performanceStatistics

/**
 * One span between two time points of a profile chart, given by its begin and end column index.
 */
class ECharTimeSpanInfo(val caption: String, val color: String, val beginIndex: Int, val endIndex: Int)
