package kd.bos.olap.performanceStatistics

/**
 * The rows of a profile chart, one array of column values per command.
 */
class ECharCommand(val data: Array<out Array<*>>)
