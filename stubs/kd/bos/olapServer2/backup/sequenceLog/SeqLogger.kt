// Stand-in for the engine library's sequence log: append-only files of id-keyed records, one file per day and prefix.
package kd.bos.olapServer2.backup.sequenceLog

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import kd.bos.olapServer2.tools.TimeTools
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

/**
 * Each record is written as (id: Long, epoch milliseconds: Long, length: Int, bytes) to `<path>/<prefix>-<yyyyMMdd>.log`.
 * maxNumber, zipFileCount and faultTolerance are kept for the callers but do not change the file layout.
 */
class SeqLogger(
    val path: String,
    val maxNumber: Long,
    val zipFileCount: Int,
    val faultTolerance: Int,
    val strategy: SeqLogNameStrategy,
    val archiveDir: String? = null
) : Closeable {
    constructor(path: String, maxNumber: Long, zipFileCount: Int, faultTolerance: Int, logNameStrategy: SeqLogNameStrategy) :
            this(path, maxNumber, zipFileCount, faultTolerance, strategy = logNameStrategy)

    private var out: DataOutputStream? = null
    private var outDate: LocalDate? = null

    @Synchronized
    fun write(id: Long, data: ByteBuffer) {
        val now = System.currentTimeMillis()
        val date = TimeTools.instantToLocalDate(TimeTools.longToInstant(now))
        if (out == null || date != outDate) {
            out?.close()
            File(path).mkdirs()
            out = DataOutputStream(BufferedOutputStream(FileOutputStream(File(path, strategy.fileName(date)), true)))
            outDate = date
        }
        val bytes = ByteArray(data.remaining())
        data.duplicate().get(bytes)
        out!!.run {
            writeLong(id)
            writeLong(now)
            writeInt(bytes.size)
            write(bytes)
        }
    }

    @Synchronized
    fun flush() {
        out?.flush()
    }

    @Synchronized
    override fun close() {
        out?.close()
        out = null
    }

    /** The highest id written so far, 0 when the log is empty. */
    val lastCommandId: Long
        get() {
            var last = 0L
            runBlocking { readAll(ISeqLogRecordReader { id, _, _ -> id }) { _, _ -> true }.collect { last = maxOf(last, it) } }
            return last
        }

    /** Moves this log's files to `<archiveDir>/Deleted-<time>/`, the time in the form TimeTools.formattedTimeToDate reads. */
    @Synchronized
    fun archiveLogBeforeDelete() {
        val archive = archiveDir ?: return
        close()
        val target = File(archive, "Deleted-" + SimpleDateFormat(TimeTools.FORMATTED_TIME).format(Date()))
        target.mkdirs()
        strategy.files(File(path)).forEach { it.renameTo(File(target, it.name)) }
    }

    /** Deletes this log's files (and those directly in archiveDir) dated before [before]. */
    @Synchronized
    internal fun removeBefore(before: LocalDate) {
        if (outDate != null && outDate!! < before) close()
        (listOf(File(path)) + listOfNotNull(archiveDir?.let { File(it) })).forEach { dir ->
            dir.listFiles()?.filter { SeqLogNameStrategy.getRemoveFileFlag(it, strategy.prefix, before) }?.forEach { it.delete() }
        }
    }

    private fun <T> readAll(reader: ISeqLogRecordReader<T>, accept: (Long, Long) -> Boolean): Flow<T> {
        flush()
        return AbstractSeqLogger.readFiles(strategy.files(File(path)), reader, accept)
    }

    /** The records with an id of at least [fromId]. */
    fun <T> read(fromId: Long, reader: ISeqLogRecordReader<T>): Flow<T> = readAll(reader) { id, _ -> id >= fromId }

    fun <T> read(ids: Array<Long>, reader: ISeqLogRecordReader<T>): Flow<T> = readAll(reader) { id, _ -> id in ids }

    /** The records written between [start] and [end], both included. */
    fun <T> read(start: LocalDateTime, end: LocalDateTime, reader: ISeqLogRecordReader<T>): Flow<T> {
        val from = AbstractSeqLogger.toMillis(start)
        val to = AbstractSeqLogger.toMillis(end)
        return readAll(reader) { _, time -> time in from..to }
    }
}

/** Decodes the bytes of one record. */
fun interface ISeqLogRecordReader<T> {
    fun read(id: Long, time: Long, data: ByteBuffer): T
}

abstract class AbstractSeqLogger {
    companion object {
        /** Every log, whatever its record [type], names and cleans its files by the dates in their names. */
        fun createStrategy(type: Class<*>, prefix: String): SeqLogNameStrategy = SeqLogNameStrategy(prefix)

        @Suppress("UNCHECKED_CAST")
        fun <T> createReader(type: Class<T>): ISeqLogRecordReader<T> = when (type) {
            CommandLogRecord::class.java -> ISeqLogRecordReader { id, _, data -> CommandLogRecord.decode(id, data) }
            ProfileCmdData::class.java -> ISeqLogRecordReader { id, _, data -> ProfileCmdData(id, LogMessage.textOf(data)) }
            ProfileLogData::class.java -> ISeqLogRecordReader { id, _, data -> ProfileLogData(id, LogMessage.textOf(data)) }
            else -> throw IllegalArgumentException("No sequence log reader for $type")
        } as ISeqLogRecordReader<T>

        /** Reads the files of [strategy] in rootPath and, when set, archiveDir, without an open logger. */
        fun <T> readDirectoryFlow(
            strategy: SeqLogNameStrategy,
            rootPath: String,
            archiveDir: String?,
            startTime: LocalDateTime? = null,
            endTime: LocalDateTime? = null,
            commandId: Long? = null,
            ids: Array<Long>? = null,
            reader: ISeqLogRecordReader<T>
        ): Flow<T> {
            val from = startTime?.let { toMillis(it) } ?: Long.MIN_VALUE
            val to = endTime?.let { toMillis(it) } ?: Long.MAX_VALUE
            val files = (strategy.files(File(rootPath)) + (archiveDir?.let { strategy.files(File(it)) } ?: emptyList()))
                .sortedBy { it.name }
            return readFiles(files, reader) { id, time ->
                time in from..to && (commandId == null || id >= commandId) && (ids == null || id in ids)
            }
        }

        fun <T> readDirectoryFlow(
            strategy: SeqLogNameStrategy, rootPath: String, archiveDir: String?, ids: Array<Long>, reader: ISeqLogRecordReader<T>
        ): Flow<T> = readDirectoryFlow(strategy, rootPath, archiveDir, null, null, null, ids, reader)

        fun clearOldLog(logger: SeqLogger, before: LocalDate) = logger.removeBefore(before)

        fun clearOldLogByName(logger: SeqLogger, before: LocalDate) = logger.removeBefore(before)

        internal fun toMillis(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        internal fun <T> readFiles(files: List<File>, reader: ISeqLogRecordReader<T>, accept: (Long, Long) -> Boolean): Flow<T> = flow {
            for (file in files) {
                DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
                    while (true) {
                        val (id, time, bytes) = readRecord(input) ?: break
                        if (accept(id, time)) emit(reader.read(id, time, ByteBuffer.wrap(bytes)))
                    }
                }
            }
        }

        /** Null at the end of the file, also when the last record was cut short. */
        private fun readRecord(input: DataInputStream): Triple<Long, Long, ByteArray>? = try {
            val id = input.readLong()
            val time = input.readLong()
            val bytes = ByteArray(input.readInt())
            input.readFully(bytes)
            Triple(id, time, bytes)
        } catch (e: EOFException) {
            null
        }
    }
}

/** Names the log files `<prefix>-<yyyyMMdd>.log`. */
class SeqLogNameStrategy(val prefix: String) {
    fun fileName(date: LocalDate) = "$prefix-${date.format(TimeTools.dayFormat)}.log"

    /** This strategy's files directly in [dir], oldest first. */
    fun files(dir: File): List<File> =
        dir.listFiles()?.filter { it.isFile && dateOf(it.name, prefix) != null }?.sortedBy { it.name } ?: emptyList()

    companion object {
        fun parseLocalDate(s: String): LocalDate = LocalDate.parse(s.trim())

        fun getRemoveFileFlag(file: File, prefix: String, before: LocalDate): Boolean =
            file.isFile && TimeSeqLogNameStrategy.getRemoveFileFlag(file.name, prefix, before)

        internal fun dateOf(fileName: String, prefix: String): LocalDate? =
            Regex(Regex.escape(prefix) + "-(\\d{8})\\.log").matchEntire(fileName)
                ?.let { runCatching { LocalDate.parse(it.groupValues[1], TimeTools.dayFormat) }.getOrNull() }
    }
}

/** The profile logs' name rule: a file is removed by the date in its name. */
object TimeSeqLogNameStrategy {
    fun getRemoveFileFlag(fileName: String, prefix: String, before: LocalDate): Boolean =
        SeqLogNameStrategy.dateOf(fileName, prefix)?.let { it < before } ?: false
}
