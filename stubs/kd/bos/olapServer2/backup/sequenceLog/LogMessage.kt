// Stand-in for the engine library's log messages and the records its sequence-log readers decode.
package kd.bos.olapServer2.backup.sequenceLog

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.StringWriter
import java.io.Writer
import java.nio.ByteBuffer
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems.allCommandStatisticsTypeInfo

/** The bytes of one log record: UTF-8 `<id>,<text>`, or nothing when the command is null. */
class LogMessage {
    private var data: ByteBuffer = ByteBuffer.allocate(0)

    val cmdData: ByteBuffer get() = data

    fun setCommand(id: Long, command: CommandInfo?) {
        data = if (command == null) ByteBuffer.allocate(0) else encode(id, command.toString())
    }

    fun setCommand(id: Long, command: String) {
        data = encode(id, command)
    }

    fun setCommand(id: Long, writeBody: (Writer) -> Unit) {
        val writer = StringWriter()
        writeBody(writer)
        data = encode(id, writer.toString())
    }

    companion object {
        private fun encode(id: Long, text: String): ByteBuffer = ByteBuffer.wrap("$id,$text".toByteArray(Charsets.UTF_8))

        /** The text after the `<id>,` head. */
        internal fun textOf(data: ByteBuffer): String {
            val text = Charsets.UTF_8.decode(data.duplicate()).toString()
            return text.substring(text.indexOf(',') + 1)
        }
    }
}

/** One transaction-log record: the command that transaction [id] ran. */
class CommandLogRecord(val id: Long, val traceId: Long, val time: Long?, val command: InputStream) {
    companion object {
        /** The record payload: traceId (-1 when none), time in epoch milliseconds, then the command bytes. */
        fun createLogData(traceId: Long?, time: Long, command: InputStream): ByteBuffer {
            val bytes = command.use { it.readBytes() }
            return ByteBuffer.allocate(16 + bytes.size).putLong(traceId ?: -1L).putLong(time).put(bytes).flip()
        }

        internal fun decode(id: Long, data: ByteBuffer): CommandLogRecord {
            val buffer = data.duplicate()
            val traceId = buffer.getLong()
            val time = buffer.getLong()
            return CommandLogRecord(id, traceId, time, ByteArrayInputStream(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining()))
        }
    }
}

/** One command of the profile command log ("cmd"). */
class ProfileCmdData(val id: Long, val command: String)

/**
 * One line of the profile log ("mps"): `beginHex,traceIdHex,thread,commandType,hash,` then one hex value per
 * statistics item after begin, in allCommandStatisticsTypeInfo order; an empty value is -1.
 */
class ProfileLogData(val commandId: Long, line: String) {
    private val values = LongArray(allCommandStatisticsTypeInfo.size)
    val traceId: String
    val threadName: String
    val commandType: String
    val commandHash: String

    init {
        val parts = line.split(',')
        val counts = allCommandStatisticsTypeInfo.size - 1
        val n = parts.size
        require(n >= counts + 5) { "Bad profile line: $line" }
        values[0] = parts[0].toLong(16)
        for (i in 1..counts) values[i] = parts[n - counts - 1 + i].let { if (it.isEmpty()) -1L else it.toLong(16) }
        traceId = if (parts[1].isEmpty()) "" else parts[1].toLong(16).toString()
        commandHash = parts[n - counts - 1]
        commandType = parts[n - counts - 2]
        // A thread name may hold commas, so it takes everything between the trace id and the command type.
        threadName = parts.subList(2, n - counts - 2).joinToString(",")
    }

    val begin get() = values[0]
    val waitingMetadataLock get() = values[1]
    val calculating get() = values[2]
    val writing get() = values[3]
    val finishing get() = values[4]
    val end get() = values[5]
    val selectCount get() = values[6]
    val writeCount get() = values[7]
    val metadataLockTimeSpan get() = values[8]
    val dataLockTimeSpan get() = values[9]
    val selectOutputCount get() = values[10]
    val addCount get() = values[11]
    val validWriteCount get() = values[12]

    /** One CSV row: thread, command type, command id, trace id, then every statistics value. */
    val exportTableArray: Array<Any?>
        get() = arrayOf<Any?>(threadName, commandType, commandId, traceId, *values.toTypedArray())
}
