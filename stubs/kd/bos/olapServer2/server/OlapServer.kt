// Stand-in for the engine library: the OLAP engine facade, with its cubes in memory and in <databasePath>/<cube>/cube.json.
package kd.bos.olapServer2.server

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kd.bos.olapServer2.backup.RedoRecordTraceInfo
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.common.RedoBloomFilterPerfInfo
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.reasons.CloseReasons
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.function.FunctionDefine
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.monitorReports.OlapHealthReportContainer
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.CleanedBackupFileInfo
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.PluginRegistry
import kd.bos.olapServer2.transactions.OlapTransaction
import kd.bos.olapServer2.transactions.TransactionTypes

/**
 * Backups go to `backup` and the redo log to `redo`, both beside [databasePath]. With [loadCubes] the cubes found
 * there are loaded at once; [gcTime] is the period in milliseconds of the `collecting` tick (10 s when not positive).
 */
class OlapServer(
    private val databasePath: String,
    loadCubes: Boolean,
    private val gcTime: Long,
    private val replicationContext: ReplicationContext
) {
    private val cubeMap = ConcurrentHashMap<String, Cube>()
    private val nextVersions = ConcurrentHashMap<String, AtomicLong>()
    private val sandboxes = ConcurrentHashMap<Pair<String, String>, Cube>()
    private val tasks = ConcurrentHashMap<Long, Task>()
    private val nextTaskId = AtomicLong()
    private val nextTransactionId = AtomicLong()
    private val commitLock = Any()
    private val context = OlapWorkspacePluginContext(this)
    private val conf = replicationContext.readConf()
    private val root = File(databasePath).absoluteFile.parentFile
    private var timer: ScheduledExecutorService? = null

    val backupPath: String = File(root, "backup").path

    val redoPath: String = File(root, "redo").path

    private val node: ReplicationNode

    init {
        File(databasePath).mkdirs()
        File(redoPath).mkdirs()
        if (loadCubes) {
            File(databasePath).listFiles()?.map { File(it, CUBE_FILE) }?.filter { it.isFile }?.forEach { f ->
                val cube = f.inputStream().use { mapper.readValue(it, Cube::class.java) }
                cubeMap[cube.name] = cube
                nextVersions[cube.name] = AtomicLong(cube.version)
            }
        }
        node = ReplicationNode(RecoveryFiles.getRecoveryFilesByStartLsn(redoPath, 0).files.lastOrNull()?.name?.substringBefore('.')?.toLong() ?: 0)
        context.registerFunctionExecutor(MetadataNamesFunction())
    }

    val plugins: PluginRegistry get() = context.plugins

    val healthReports = OlapHealthReportContainer()

    //region node state

    var status: ReplicationStatus = conf.status
        private set

    val isMaster: Boolean get() = status != ReplicationStatus.Slave

    val isNoneNode: Boolean get() = status == ReplicationStatus.None

    val proxyToken: String get() = replicationContext.proxyToken()

    /** A master lists its slaves as "index>host:port", a slave names its master. */
    val replicationDisplayInfo: Map<String, Pair<Any?, Any?>>
        get() = when (status) {
            ReplicationStatus.Master -> mapOf("slaveNum" to Pair(conf.slaves.size, ArrayList(conf.slaves.mapIndexed { i, s -> "$i>$s" })))
            ReplicationStatus.Slave -> mapOf("slaveHost" to Pair("master", conf.master ?: ""))
            ReplicationStatus.None -> emptyMap()
        }

    fun currentNode(): ReplicationNode = node

    fun slaveToMaster() {
        check(status == ReplicationStatus.Slave) { "Only a slave can become master, this node is $status" }
        status = ReplicationStatus.Master
    }

    fun checkExecuteByFreeSpace() {
        val free = File(databasePath).usableSpace
        if (free < MIN_FREE_SPACE) throw IOException("Only $free bytes are free under $databasePath")
    }

    //endregion

    //region life cycle

    fun start() {
        val period = if (gcTime > 0) gcTime else 10_000L
        timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "OlapCollecting").apply { isDaemon = true } }
            .apply { scheduleWithFixedDelay({ context.fireCollecting() }, period, period, TimeUnit.MILLISECONDS) }
    }

    fun cleanDSCacheFolder() {
        File(root, "dscache").deleteRecursively()
    }

    fun close() {
        timer?.shutdownNow()
        for (plugin in plugins.all.reversed()) {
            try {
                plugin.close()
            } catch (e: Throwable) {
                UnhandledExceptionEventArgs.getUnhandledException().fire(this, UnhandledExceptionEventArgs(e))
            }
        }
    }

    //endregion

    //region cubes and metadata

    val cubes: List<String> get() = cubeMap.keys.sorted()

    internal fun hasCube(cubeName: String) = cubeMap.containsKey(cubeName)

    private fun live(cubeName: String): Cube = cubeMap[cubeName] ?: throw IllegalArgumentException("Cube $cubeName does not exist")

    /** The cube a command sees: its sandbox copy, its transaction's view, or the cube as committed. */
    private fun cubeOf(session: OlapSession): Cube {
        val sandbox = session.sandBoxIdentity ?: return session.transaction?.view ?: live(session.cubeName)
        return sandboxes[session.cubeName to sandbox] ?: throw IllegalArgumentException("Sandbox $sandbox of cube ${session.cubeName} does not exist")
    }

    fun getCubeMetadata(cubeName: String): String = live(cubeName).let {
        mapper.writeValueAsString(
            mapOf(
                "name" to it.name, "version" to it.version, "dimensions" to it.dimensions, "measures" to it.measures,
                "dynamicCalc" to it.dynamicCalc, "dynamicCalcAndStore" to it.dynamicCalcAndStore
            )
        )
    }

    fun getMembers(cubeName: String, dimName: String): Iterable<String> = live(cubeName).let { it.dimensions[it.dimIndex(dimName)].members.toList() }

    fun getCubeMeasures(cubeName: String): Iterable<String> = live(cubeName).measures.toList()

    /** Only the name for a cube that is not loaded, such as one known from its backups alone. */
    fun getCubeProperties(cubeName: String): Map<String, String> = cubeMap[cubeName]?.let {
        mapOf("name" to it.name, "rowCount" to it.data.size.toString(), "version" to it.version.toString())
    } ?: mapOf("name" to cubeName)

    fun getRowCount(cubeName: String): Long = live(cubeName).data.size.toLong()

    /** -2 when the cube does not exist. */
    fun getTransactionVersion(cubeName: String): Long = cubeMap[cubeName]?.version ?: -2L

    /** The dynamically calculated dimensions, then the dynamically calculated and stored ones. */
    fun getDynamicCalcDimensions(cubeName: String): Pair<List<String>, List<String>> =
        live(cubeName).let { Pair(it.dynamicCalc.toList(), it.dynamicCalcAndStore.toList()) }

    fun updateMetadata(cmd: MetadataCommandInfo, session: OlapSession) {
        val create = when (cmd.action) {
            CommandTypes.create -> true
            CommandTypes.drop -> false
            null -> throw IllegalArgumentException("The metadata command has no action")
        }
        when (cmd.metadataType) {
            MetadataTypes.Cube -> if (create) {
                require(cmd.dimensions.toSet().size == cmd.dimensions.size) { "Dimension names repeat: ${cmd.dimensions}" }
                install(Cube().apply {
                    name = cmd.name
                    version = 1
                    cmd.dimensions.mapTo(dimensions) { Dimension(it) }
                    measures.addAll(cmd.measures.distinct())
                })
            } else {
                dropCube(cmd.name.ifEmpty { session.cubeName })
            }
            MetadataTypes.Sandbox -> {
                val key = session.cubeName to (session.sandBoxIdentity ?: cmd.name)
                if (create) {
                    require(sandboxes.putIfAbsent(key, live(session.cubeName).copy()) == null) { "Sandbox ${key.second} already exists" }
                } else {
                    sandboxes.remove(key) ?: throw IllegalArgumentException("Sandbox ${key.second} does not exist")
                }
            }
            else -> modify(session, listOf(MetadataChange(cmd)))
        }
    }

    /** Moves dimensions between the dynamically calculated set and the dynamically calculated and stored set. */
    fun exchangeDCAndDCS(session: OlapSession, cubeName: String, toDynamicCalc: List<String>, toDynamicCalcAndStore: List<String>) {
        require(cubeName == session.cubeName) { "The session works on ${session.cubeName}, not on $cubeName" }
        modify(session, listOf(CubeChange { c ->
            (toDynamicCalc + toDynamicCalcAndStore).forEach { c.dimIndex(it) }
            c.dynamicCalc.removeAll(toDynamicCalcAndStore.toSet())
            c.dynamicCalcAndStore.removeAll(toDynamicCalc.toSet())
            toDynamicCalc.filterNot { it in c.dynamicCalc }.forEach { c.dynamicCalc.add(it) }
            toDynamicCalcAndStore.filterNot { it in c.dynamicCalcAndStore }.forEach { c.dynamicCalcAndStore.add(it) }
        }))
    }

    /** Adds a new cube, saves it and logs it whole to the redo log. */
    private fun install(cube: Cube) {
        require(cube.name.isNotBlank() && cube.name != "." && cube.name != ".." && cube.name.none { it in "/\\:*?\"<>|" }) { "Invalid cube name '${cube.name}'" }
        synchronized(commitLock) {
            require(!cubeMap.containsKey(cube.name)) { "Cube ${cube.name} already exists" }
            File(databasePath, cube.name).mkdirs()
            save(cube)
            cubeMap[cube.name] = cube
            nextVersions[cube.name] = AtomicLong(cube.version)
            writeRedo(cube, null)
        }
    }

    private fun dropCube(cubeName: String) {
        synchronized(commitLock) {
            live(cubeName)
            cubeMap.remove(cubeName)
            nextVersions.remove(cubeName)
        }
        sandboxes.keys.removeIf { it.first == cubeName }
        OlapContext.push(CloseReasons.DeleteClosing)
        try {
            context.closeCube(cubeName)
        } finally {
            OlapContext.pop(CloseReasons.DeleteClosing)
        }
        File(databasePath, cubeName).deleteRecursively()
    }

    private fun save(cube: Cube) {
        val file = File(File(databasePath, cube.name), CUBE_FILE)
        val temp = File(file.parentFile, "$CUBE_FILE.tmp")
        temp.outputStream().use { mapper.writeValue(it, cube) }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    //endregion

    //region transactions

    /** Begins the weakest kind of transaction that [transactionType] allows; a changing one reserves the next version. */
    fun beginTransaction(cubeName: String, transactionType: Int): OlapTransaction {
        val type = TransactionTypes.lowerLevel(transactionType)
        val cube = live(cubeName)
        val version = if (type == TransactionTypes.NoneTransaction || type == TransactionTypes.ReadOnlyTransaction) cube.version
        else nextVersions.computeIfAbsent(cubeName) { AtomicLong(cube.version) }.incrementAndGet()
        return OlapTransaction(this, nextTransactionId.incrementAndGet(), cubeName, type, version, cube)
    }

    internal fun commit(transaction: OlapTransaction) {
        if (transaction.changes.isEmpty()) return
        synchronized(commitLock) {
            val current = live(transaction.cubeName)
            val cube = current.copy()
            transaction.changes.forEach { it.applyTo(cube) }
            cube.version = maxOf(current.version, transaction.version)
            save(cube)
            cubeMap[cube.name] = cube
            writeRedo(cube, transaction.changes)
        }
    }

    /** A sandbox changes at once; otherwise the session's transaction keeps the changes, or one is committed for them. */
    private fun modify(session: OlapSession, changes: List<CubeChange>) {
        if (session.sandBoxIdentity != null) {
            val cube = cubeOf(session)
            synchronized(cube) { changes.forEach { it.applyTo(cube) } }
        } else if (session.transaction != null) {
            session.transaction.record(changes)
        } else {
            beginTransaction(session.cubeName, TransactionTypes.WriteTransaction.code).apply {
                record(changes)
                commit()
            }
        }
    }

    /** `<redoPath>/<cube>/<lsn>.redo`: the written cells, or the whole cube when anything else changed. */
    private fun writeRedo(cube: Cube, changes: List<CubeChange>?) {
        val lsn = node.nextLsn()
        val cells = changes?.filterIsInstance<CellChange>() ?: emptyList()
        val snapshot = if (changes == null || cells.size != changes.size) cube else null
        val dir = File(redoPath, cube.name).apply { mkdirs() }
        val record = RedoRecord(lsn, cube.name, cube.version, System.currentTimeMillis(), cube.dimensions.map { it.name }, cells, snapshot)
        File(dir, "$lsn$REDO_SUFFIX").outputStream().use { mapper.writeValue(it, record) }
    }

    private fun redoFiles(cubeName: String): List<File> = File(redoPath, cubeName).listFiles { f -> f.name.endsWith(REDO_SUFFIX) }
        ?.sortedBy { it.name.removeSuffix(REDO_SUFFIX).toLong() } ?: emptyList()

    private fun readRedo(file: File): RedoRecord = file.inputStream().use { mapper.readValue(it, RedoRecord::class.java) }

    //endregion

    //region data

    fun write(cmd: SaveCommandInfo, data: BufferedReader, session: OlapSession) {
        val layout = Layout(cubeOf(session), cmd.dimensions, cmd.measures, false)
        val n = cmd.dimensions.size
        runTask(session.cubeName) { task ->
            data.lineSequence().filter { it.isNotEmpty() }.forEach { line ->
                task.check()
                val fields = line.split('\t')
                require(fields.size == n + cmd.measures.size) { "A line needs ${n + cmd.measures.size} tab-separated fields: $line" }
                layout.add(fields.subList(0, n), fields.subList(n, fields.size).map(::parseValue))
            }
        }
        applyWrites(session, layout.changes)
    }

    /** Each row holds the measure values, then the members. */
    fun write(cmd: SaveCommandInfoV2, rows: Iterator<Array<Any?>>, session: OlapSession) {
        val layout = Layout(cubeOf(session), cmd.dimensions, cmd.measures, cmd.disallowInvalidData)
        val m = cmd.measures.size
        runTask(session.cubeName) { task ->
            while (rows.hasNext()) {
                task.check()
                val row = rows.next()
                layout.add(row.drop(m).map { it?.toString() ?: "" }, row.take(m))
            }
        }
        applyWrites(session, layout.changes)
    }

    /** One UTF-8 line per tuple: the members, then the values, tab-separated; [encoding] names the compression the caller put on [out]. */
    fun queryStream(cmd: SelectCommandInfo, session: OlapSession, out: OutputStream, encoding: String) {
        val writer = out.bufferedWriter(Charsets.UTF_8)
        select(cmd, session) { members, values ->
            writer.write((members + values.map { if (it is BigDecimal) it.toPlainString() else it?.toString() ?: "" }).joinToString("\t"))
            writer.write("\n")
        }
        writer.flush()
    }

    /** Each row holds the measure values, then the members. */
    fun query(cmd: SelectCommandInfo, session: OlapSession, onRow: (Array<Any?>) -> Unit) {
        select(cmd, session) { members, values -> onRow((values + members).toTypedArray()) }
    }

    /** The matching cells projected onto the asked dimensions; cells that meet there are summed. */
    private fun select(cmd: SelectCommandInfo, session: OlapSession, onRow: (List<String>, List<Any?>) -> Unit) {
        val cube = cubeOf(session)
        val dims = cmd.dimensions.map { cube.dimIndex(it) }
        val measures = cmd.measures.map { cube.measureIndex(it) }
        val rows = LinkedHashMap<List<String>, MutableList<Any?>>()
        readCells(session, cube, cmd.filters) { key, values ->
            val v = measures.map { values.getOrNull(it) }
            if (v.all { it == null }) return@readCells
            val row = rows.getOrPut(dims.map { key[it] }) { MutableList(v.size) { null } }
            v.forEachIndexed { i, x -> row[i] = if (row[i] is BigDecimal && x is BigDecimal) (row[i] as BigDecimal) + x else x ?: row[i] }
        }
        rows.forEach { (k, v) -> onRow(k, v) }
        StandardCommandStatistics.inc(StandardCommandStatisticsItems.selectOutputCount, rows.size.toLong())
        StandardCommandStatistics.reportTimeState(StandardCommandStatisticsItems.finishing)
    }

    /** Sets the measure to the sum of the source measures on every matching cell that holds any of them. */
    fun computing(cmd: ComputingCommandInfo, session: OlapSession) {
        val cube = cubeOf(session)
        cube.measureIndex(cmd.measure)
        val sources = cmd.sources.map { cube.measureIndex(it) }
        val changes = ArrayList<CellChange>()
        readCells(session, cube, cmd.filters) { key, values ->
            val numbers = sources.mapNotNull { values.getOrNull(it) as? BigDecimal }
            if (numbers.isNotEmpty()) changes.add(CellChange(key, cmd.measure, numbers.reduce(BigDecimal::add)))
        }
        applyWrites(session, changes)
    }

    /** Passes each cell of [cube] that passes [filters] to [onCell]; reports when the reading starts and how many cells it read. */
    private fun readCells(session: OlapSession, cube: Cube, filters: Map<String, List<String>>, onCell: (List<String>, List<Any?>) -> Unit) {
        val matches = cube.matcher(filters)
        var read = 0L
        StandardCommandStatistics.reportTimeState(StandardCommandStatisticsItems.calculating)
        runTask(session.cubeName) { task ->
            for ((key, values) in cube.data) {
                task.check()
                if (!matches(key)) continue
                read++
                onCell(key, values)
            }
        }
        StandardCommandStatistics.inc(StandardCommandStatisticsItems.selectCount, read)
    }

    /** Reports the cells written, those added and those whose value changes on the cube the session sees, then makes the changes. */
    private fun applyWrites(session: OlapSession, changes: List<CellChange>) {
        StandardCommandStatistics.reportTimeState(StandardCommandStatisticsItems.writing)
        val cube = cubeOf(session)
        val added = HashSet<List<String>>()
        val values = HashMap<Pair<List<String>, String>, Any?>()
        var changed = 0L
        for (c in changes) {
            if (c.value != null && !cube.data.containsKey(c.members)) added.add(c.members)
            val key = c.members to c.measure
            val old = if (key in values) values[key] else cube.data[c.members]?.getOrNull(cube.measureIndex(c.measure))
            if (if (old is BigDecimal && c.value is BigDecimal) old.compareTo(c.value as BigDecimal) != 0 else old != c.value) changed++
            values[key] = c.value
        }
        StandardCommandStatistics.inc(StandardCommandStatisticsItems.writeCount, changes.size.toLong())
        StandardCommandStatistics.inc(StandardCommandStatisticsItems.addCount, added.size.toLong())
        StandardCommandStatistics.inc(StandardCommandStatisticsItems.validWriteCount, changed)
        modify(session, changes)
        StandardCommandStatistics.reportTimeState(StandardCommandStatisticsItems.finishing)
    }

    private fun parseValue(text: String): Any? = when (text) {
        "" -> null
        undefined.toString() -> undefined
        ignoreValue.toString() -> ignoreValue
        else -> text.toBigDecimalOrNull() ?: text
    }

    /** Maps written members and values, in the order a write names them, onto the cube. */
    private class Layout(private val cube: Cube, dimensions: List<String>, private val measures: List<String>, private val strict: Boolean) {
        private val positions = cube.dimensions.map { d -> dimensions.indexOf(d.name) }
        val changes = ArrayList<CellChange>()

        init {
            require(dimensions.size == cube.dimensions.size && positions.none { it < 0 }) {
                "A write names every dimension of cube ${cube.name}: ${cube.dimensions.map { it.name }}"
            }
            measures.forEach { cube.measureIndex(it) }
        }

        fun add(members: List<String>, values: List<Any?>) {
            val key = positions.map { members[it] }
            key.forEachIndexed { i, m ->
                require(m.isNotEmpty() && (!strict || m in cube.dimensions[i].members)) { "Invalid member '$m' of dimension ${cube.dimensions[i].name}" }
            }
            values.forEachIndexed { j, v -> if (v !== ignoreValue) changes.add(CellChange(key, measures[j], if (v === undefined) null else v)) }
        }
    }

    //endregion

    //region tasks

    private class Task(val cubeName: String, val info: CubeTaskInfo) {
        @Volatile
        var cancelled = false
        private val token = CancellableToken.continueToken
        private var count = 0

        fun check() {
            if (count++ % 1024 != 0) return
            if (cancelled) throw CancellationException("Task ${info.taskId} of cube $cubeName was cancelled")
            token.checkContinue()
        }
    }

    private fun <T> runTask(cubeName: String, block: (Task) -> T): T {
        val task = Task(cubeName, CubeTaskInfo(0, nextTaskId.incrementAndGet()))
        tasks[task.info.taskId] = task
        try {
            return block(task)
        } finally {
            tasks.remove(task.info.taskId)
        }
    }

    fun getCubeTasks(cubeName: String): List<CubeTaskInfo> = tasks.values.filter { it.cubeName == cubeName }.map { it.info }

    fun cancelSingleTask(cubeName: String, partitionId: Int, taskId: Long) {
        tasks[taskId]?.takeIf { it.cubeName == cubeName && it.info.partitionId == partitionId }?.cancelled = true
    }

    //endregion

    //region functions

    fun executeFunction(cmd: FunctionCommandInfo, session: OlapSession): ImmutablePropertyBag {
        val function = context.getFunction(cmd.name)
        val cubeContext: CubeWorkspacePluginContext? = if (session.cubeName.isEmpty()) null else context.getCubeContext(session.cubeName)
        return function.execute(context, cubeContext, cmd)
    }

    val functionDefines: Iterable<FunctionDefine>
        get() = context.functions.values.sortedBy { it.name }.map { FunctionDefine(it.name, it.description, it.functionInfo.isGlobal) }

    fun getFunctionInfo(name: String): FunctionInfo = context.getFunction(name).functionInfo

    fun queryConcatMeInfo(): String = File(replicationContext.rootPath, "ConcatMe.txt").takeIf { it.isFile }?.readText() ?: ""

    /** Whether `cube` or `cube/dimension` exists ("exist"), and with children=true the names under it ("children"). */
    private inner class MetadataNamesFunction : PluginFunctionExecutor() {
        override val name: String get() = "getMetadataNames"
        override val description: String get() = "Tells whether a cube, or a dimension given as cube/dimension, exists, and lists the names under it."
        override val functionInfo: FunctionInfo
            get() = FunctionInfo(name, description, true)
                .addParameter(FunctionInfo.ParameterItem("path", "cube or cube/dimension; empty lists the cubes", "string"))
                .addParameter(FunctionInfo.ParameterItem("children", "true to list the names under the path", "boolean"))
                .addResult(FunctionInfo.ResultItem("exist", null, "boolean"))
                .addResult(FunctionInfo.ResultItem("children", null, "json"))

        override fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, command: FunctionCommandInfo): ImmutablePropertyBag {
            val path = (command.parameters["path"] ?: "").split('/').filter { it.isNotEmpty() }
            val cube = path.firstOrNull()?.let { cubeMap[it] }
            val names: List<String>? = when (path.size) {
                0 -> cubes
                1 -> cube?.dimensions?.map { it.name }
                2 -> cube?.dimensions?.firstOrNull { it.name == path[1] }?.members?.toList()
                else -> null
            }
            return PropertyBag().apply {
                this["exist"] = (names != null).toString()
                if (names != null && command.parameters["children"] == "true") this["children"] = mapper.writeValueAsString(names)
            }
        }
    }

    //endregion

    //region backup and recovery

    /** A backup is the cube's JSON. */
    fun backup(cmd: BackupCommandInfo, session: OlapSession, out: OutputStream) {
        runTask(session.cubeName) { mapper.writeValue(out, cubeOf(session)) }
    }

    /** The cube as it was at [TimeBackupCommandInfo.time], rebuilt from the redo log without the transactions in ignoreIds. */
    fun timeBackup(cmd: TimeBackupCommandInfo, session: OlapSession, out: OutputStream) {
        val time = if (cmd.time < 0) Long.MAX_VALUE else cmd.time
        val later = ArrayList<RedoRecord>()
        var cube: Cube? = null
        for (file in redoFiles(session.cubeName).asReversed()) {
            val record = readRedo(file)
            if (record.time > time) continue
            if (record.snapshot != null) {
                cube = record.snapshot
                break
            }
            if (record.version !in cmd.ignoreIds) later.add(record)
        }
        cube ?: throw IllegalStateException("The redo log of cube ${session.cubeName} does not reach back to $time")
        for (record in later.asReversed()) {
            record.cells.forEach { it.applyTo(cube) }
            cube.version = record.version
        }
        cube.name = session.cubeName
        mapper.writeValue(out, cube)
    }

    /** Creates cube [RecoveryCommandInfo.cubeName] from a backup. */
    fun recovery(cmd: RecoveryCommandInfo, session: OlapSession, input: InputStream) {
        val cube = runTask(cmd.cubeName) { mapper.readValue(input, Cube::class.java) }
        cube.name = cmd.cubeName
        cube.version = maxOf(cube.version, 1)
        install(cube)
    }

    /** As [recovery]; the backup file [fileName] that the caller put in the redo folder is the caller's to keep or remove. */
    fun recovery(cmd: RecoveryCommandInfo, session: OlapSession, input: InputStream, fileName: String) = recovery(cmd, session, input)

    /** Writes `<backupPath>/<cube>/<dirName>/cube.json` and returns the version backed up. */
    fun pBackup(session: OlapSession, dirName: String, reason: String): Long {
        val cube = cubeOf(session)
        val dir = File(File(backupPath, cube.name), dirName).apply { mkdirs() }
        File(dir, CUBE_FILE).outputStream().use { mapper.writeValue(it, cube) }
        return cube.version
    }

    fun getPBackupRecords(cubeName: String): Array<String> =
        File(backupPath, cubeName).listFiles { f -> File(f, CUBE_FILE).isFile }?.map { it.name }?.sorted()?.toTypedArray() ?: arrayOf()

    fun packageBackupByRecord(cubeName: String, backupPath: String, out: OutputStream, recordName: String) {
        require(File(recordName).name == recordName) { "Invalid backup record '$recordName'" }
        File(File(File(backupPath, cubeName), recordName), CUBE_FILE).inputStream().use { it.copyTo(out) }
    }

    /** The cubes that have a folder under [backupPath]. */
    val backupCubes: List<String> get() = File(backupPath).listFiles { f -> f.isDirectory }?.map { it.name }?.sorted() ?: emptyList()

    /** Every backup as "cube/name": the .backup files and the pBackup records. */
    val backupRecords: Collection<String>
        get() = backupCubes.flatMap { c -> backupEntries(c).map { "$c/${it.name}" } }

    private fun backupEntries(cubeName: String): List<File> =
        File(backupPath, cubeName).listFiles { f -> f.name.endsWith(BACKUP_SUFFIX) || File(f, CUBE_FILE).isFile }?.sortedByDescending { it.lastModified() } ?: emptyList()

    /**
     * Total backs up every cube to `<backupPath>/<cube>/<cube>-<time>-<version>.backup`, Increment and ConditionIncrement
     * only the cubes changed since their last such file, CleanFiles cleans old backups. In the [background] a failed
     * cube is reported and the others go on; otherwise the failure ends the backup.
     */
    fun backupOlap(type: BackupType, logger: IOlapLogger, background: Boolean) {
        if (type == BackupType.CleanFiles) {
            cleanBackupFiles(logger, System.currentTimeMillis())
            return
        }
        val token = CancellableToken.continueToken
        for (name in cubes) {
            if (!token.canContinue()) break
            val cube = cubeMap[name] ?: continue
            val dir = File(backupPath, name)
            val last = dir.listFiles { f -> f.name.endsWith(BACKUP_SUFFIX) }?.maxByOrNull { it.lastModified() }
            if (type != BackupType.Total && last?.name?.removeSuffix(BACKUP_SUFFIX)?.substringAfterLast('-')?.toLongOrNull() == cube.version) {
                logger.info("cube {} not changed.", name)
                continue
            }
            val file = File(dir, "$name-${SimpleDateFormat("yyyyMMddHHmmss").format(Date())}-${cube.version}$BACKUP_SUFFIX")
            try {
                dir.mkdirs()
                file.outputStream().use { mapper.writeValue(it, cube) }
                logger.info("'{}' backed up to '{}'", name, file.path)
            } catch (e: Exception) {
                file.delete()
                if (!background) throw e
                logger.reportAndError("OlapBackupFailed-$name", name, "OlapBackupFailed-$name: ${e.message}", e)
            }
        }
    }

    /** Restores the newest backup of each cube found under [backupFileDirPath] (only [cubeName] when not empty), replacing the cube. */
    fun recoveryOlap(cubeName: String, backupFileDirPath: String) {
        val dir = File(backupFileDirPath)
        require(dir.isDirectory) { "$backupFileDirPath is not a folder" }
        val found = dir.walkTopDown().filter { it.isFile && (it.name.endsWith(BACKUP_SUFFIX) || it.name == CUBE_FILE) }
            .mapNotNull { f -> backupCubeName(f)?.let { it to f } }
            .filter { cubeName.isEmpty() || it.first == cubeName }
            .groupBy({ it.first }, { it.second }).mapValues { (_, files) -> files.maxByOrNull { it.lastModified() }!! }
        require(found.isNotEmpty()) { "No cube backup under $backupFileDirPath" }
        for ((name, file) in found) {
            val cube = file.inputStream().use { mapper.readValue(it, Cube::class.java) }
            if (cubeMap.containsKey(name)) dropCube(name)
            install(cube)
        }
    }

    /** The cube name, the first field of a backup, or null when the file is no backup. */
    private fun backupCubeName(file: File): String? = try {
        mapper.factory.createParser(file).use { p -> p.nextToken(); if (p.nextFieldName() == "name") p.nextTextValue() else null }
    } catch (e: IOException) {
        null
    }

    /** Keeps the newest minRetainFiles backups of each cube and those younger than retainDays; reports the oldest one kept. */
    fun cleanBackupFiles(logger: IOlapLogger, nowMillis: Long): List<CleanedBackupFileInfo> {
        val keep = OlapConfigItems.minRetainFilesConfigItem.value
        val cutoff = nowMillis - OlapConfigItems.retainDaysConfigItem.value * DAY
        return backupCubes.map { name ->
            val (kept, old) = backupEntries(name).withIndex().partition { (i, f) -> i < keep || f.lastModified() >= cutoff }
            for ((_, f) in old) {
                if (f.deleteRecursively()) logger.info("Deleted the backup {}", f.path) else logger.warn("Failed to delete the backup {}", f.path)
            }
            CleanedBackupFileInfo(name, Instant.ofEpochMilli(kept.lastOrNull()?.value?.lastModified() ?: nowMillis), kept.isEmpty())
        }
    }

    /**
     * Deletes the redo files older than retainDays, keeping for each cube the newest whole-cube record before that
     * time so a time backup can still start from it; returns the time of the oldest redo file kept.
     */
    fun deleteOutDateRedoFiles(): Instant? {
        val cutoff = System.currentTimeMillis() - OlapConfigItems.retainDaysConfigItem.value * DAY
        var oldest: Long? = null
        File(redoPath).listFiles { f -> f.isDirectory && File(RecoveryFiles.getOrCreatePath(redoPath, false)) != f }?.forEach { dir ->
            val files = redoFiles(dir.name)
            val start = maxOf(files.indexOfLast { it.lastModified() < cutoff && readRedo(it).snapshot != null }, 0)
            files.take(start).forEach { it.delete() }
            files.getOrNull(start)?.let { oldest = minOf(oldest ?: Long.MAX_VALUE, it.lastModified()) }
        }
        return oldest?.let { Instant.ofEpochMilli(it) }
    }

    //endregion

    //region redo trace

    /**
     * The committed writes of [measureName] to the cells of [cellKey] (dimension to member), newest first, one page per
     * transaction, from before LSN [token] (when given) back to [deadline].
     */
    fun getRedoTraceInfo(cubeName: String, cellKey: List<Map<String, String>>, measureName: String, token: Long?, deadline: LocalDateTime): RedoTrace {
        val limit = deadline.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val files = redoFiles(cubeName).asReversed().filter { token == null || token <= 0 || it.name.removeSuffix(REDO_SUFFIX).toLong() < token }
        val perfInfo = OlapContext.tryGetContext(RedoBloomFilterPerfInfo::class.java)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return RedoTrace(RedoPages(files, limit) { file ->
            val record = readRedo(file)
            perfInfo?.let { it.queryRedoCount++ }
            val keys = cellKey.map { k -> k.mapKeys { (d, _) -> record.dimensions.indexOf(d) } }
            val records = record.cells.filter { it.measure == measureName }.mapNotNull { cell ->
                val i = keys.indexOfFirst { k -> k.all { (d, m) -> d >= 0 && cell.members[d] == m } }
                if (i < 0) null else RedoRecordTraceInfo(record.version, format.format(Date(record.time)), cell.value, cubeName, i)
            }
            if (records.isNotEmpty()) perfInfo?.let { it.hitBloomFilterCount++ }
            record.time to RedoPage(record.lsn, records)
        })
    }

    //endregion

    companion object {
        private const val CUBE_FILE = "cube.json"
        private const val REDO_SUFFIX = ".redo"
        private const val BACKUP_SUFFIX = ".backup"
        private const val DAY = 86_400_000L
        private const val MIN_FREE_SPACE = 16L * 1024 * 1024
    }
}

/** The result of [OlapServer.getRedoTraceInfo]. */
class RedoTrace(val iterable: RedoPages) : Closeable {
    override fun close() {}
}

class RedoPage(val lsn: Long, val records: List<RedoRecordTraceInfo>)

/** [load] reads one redo file into its time and page. */
class RedoPages internal constructor(
    private val files: List<File>,
    private val limit: Long,
    private val load: (File) -> Pair<Long, RedoPage>
) : Iterable<RedoPage> {
    override fun iterator() = RedoTraceIterator(files.iterator(), limit, load)
}

/** Yields the pages that hold records, back to [limit]; [currentDeadlineTime] is the time of the oldest transaction read. */
class RedoTraceIterator internal constructor(
    private val files: Iterator<File>,
    private val limit: Long,
    private val load: (File) -> Pair<Long, RedoPage>
) : Iterator<RedoPage> {
    var currentDeadlineTime: Long? = null
        private set
    private var next: RedoPage? = null
    private var done = false

    override fun hasNext(): Boolean {
        while (next == null && !done && files.hasNext()) {
            val (time, page) = load(files.next())
            if (time < limit) {
                done = true
            } else {
                currentDeadlineTime = time
                next = page.takeIf { it.records.isNotEmpty() }
            }
        }
        return next != null
    }

    override fun next(): RedoPage {
        if (!hasNext()) throw NoSuchElementException()
        return next!!.also { next = null }
    }
}
