package kd.bos.olap.performanceStatistics

/**
 * The command a session is running: its current state caption and the milliseconds it has run.
 */
class CommandExecutorItem(
    val commandId: Long,
    val cubeName: String,
    val commandStr: String,
    val state: String,
    val executeTime: Long
)
