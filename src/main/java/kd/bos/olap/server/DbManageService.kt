/*
 * Exposes the management HTTP API under /dbmanage as JAX-RS methods on one HttpOlapServer. Most
 * handlers push the request's locale onto OlapContext and then read or change state on
 * currentServer.olapServer, its profiler or its session container. They pop the same locale in a
 * finally block, so the context stays balanced even when a call throws. The rest hand the request
 * and response to httpExecute together with an action value, and a few add a check or a side step
 * around that call. Results go out as JSON from JsonHelper.mapper or as plain strings; some are
 * bytes written straight to the response stream, in which case the method returns an empty string.
 */
package kd.bos.olap.server

import java.io.BufferedReader
import java.io.FileReader
import java.text.SimpleDateFormat
import java.util.Date

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.performanceStatistics.CommandExecutorItem
import kd.bos.olap.performanceStatistics.SessionItem
import kd.bos.olap.performanceStatistics.TransactionItem
import kd.bos.olap.server.executor.BenchmarkCommandExecutor
import kd.bos.olap.server.executor.DownloadFromLocalCommandExecutor
import kd.bos.olap.server.executor.RecoveryFromLocalCommandExecutor
import kd.bos.olap.server.executor.TopProfileCommandExecutor
import kd.bos.olap.server.http.getLocale
import kd.bos.olap.server.http.httpExecute
import kd.bos.olap.server.session.IOlapSession
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.dataSources.ExportCommandInfo
import kd.bos.olapServer2.function.FunctionDefine
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.server.OlapServer

import kotlin.concurrent.thread

@Path("/dbmanage")
class DbManageService(private val currentServer: HttpOlapServer) {
    /**
     * Taken once at construction from the server and used only by the health-report handlers,
     * which log in with the autoProxy role.
     */
    private val securityManager: OlapSecurityManager = currentServer.securityManager

    /**
     * Copies every cube name the server reports, in its order, into an OlapMetadataBuilder and
     * serializes that holder, so the JSON carries a cubes array; with no cubes the array is empty.
     */
    @POST
    @Path("/dbstructure")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun getDBStructure(@Context request: HttpServletRequest): String? {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            val dbStructure = OlapMetadataBuilder()
            val cubes = dbStructure.cubes
            for (cubeName in currentServer.olapServer.cubes) {
                cubes.add(cubeName)
            }
            JsonHelper.mapper.writeValueAsString(dbStructure)
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * Returns the metadata string the server builds for the cube named in the cubeName header,
     * with the name passed through unchanged.
     */
    @POST
    @Path("/cubestructure")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun getCubeStructure(@HeaderParam("cubeName") cubeName: String, @Context request: HttpServletRequest): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            currentServer.olapServer.getCubeMetadata(cubeName)
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * Matches filterText against the member names of one dimension, with the literal name ALL
     * always placed first in the candidates, and passes 200 as NameFilter's limit argument.
     */
    @POST
    @Path("/dimension")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun searchMembers(
        @HeaderParam("cubeName") cubeName: String,
        @HeaderParam("dimName") dimName: String,
        @QueryParam("text") filterText: String,
        @Context request: HttpServletRequest
    ): List<String> {
        val locale = getLocale(request)
        OlapContext.push(locale)
        try {
            val olapServer = currentServer.olapServer
            // one body is reused for every member, its iterator yields the current member once
            val body = object : INameFilterBody<String> {
                // Single-shot iterator: it yields the current value once and then clears it, so
                // hasNext stays false until member is set again. An empty member name therefore
                // yields nothing to match.
                private val iter = object : Iterator<String> {
                    var value: String = ""

                    override fun hasNext(): Boolean = value.isNotEmpty()

                    override fun next(): String {
                        return value.also { value = "" }
                    }
                }
                // Setting member also rearms the iterator, which is what lets the same body be
                // handed out for every member.
                var member: String = ""
                    set(value) {
                        field = value
                        iter.value = value
                    }

                override fun getFilterBody(): Iterator<String> = iter
                override fun createReturnBody() = member
            }
            // The map is lazy, so member is assigned only when the sequence is consumed, and every
            // element is the same body object. A body's filter text and return value hold only
            // until the next element is pulled. For example, members A and B give body(ALL), then
            // body(A), then body(B), all one instance.
            val searchEngine = NameFilter(
                filterText, 200,
                sequenceOf("ALL").plus(olapServer.getMembers(cubeName, dimName)).map {
                    body.member = it
                    body
                }
            )
            return searchEngine.search()
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/searchCubes")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun searchCubes(filterText: String, @Context request: HttpServletRequest): List<ImmutablePropertyBag> {
        val locale = getLocale(request)
        OlapContext.push(locale)
        try {
            val olapServer = currentServer.olapServer
            val searchEngine = NameFilter(
                filterText, 30,
                olapServer.cubes.reversed().asSequence().map { cubeName ->
                    SimpleNameFilterBody(olapServer, cubeName)
                }
            )

            return searchEngine.search()
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/searchBackupCubes")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun searchBackupCubes(filterText: String, @Context request: HttpServletRequest): List<ImmutablePropertyBag> {
        val locale = getLocale(request)
        OlapContext.push(locale)
        try {
            val olapServer = currentServer.olapServer
            val backupCubes = olapServer.backupCubes
            if (backupCubes.isEmpty()) return emptyList()
            val searchEngine = NameFilter(
                filterText, backupCubes.size,
                backupCubes.reversed().asSequence().map { cubeName ->
                    SimpleNameFilterBody(olapServer, cubeName)
                }
            )

            return searchEngine.search()
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * Returns the .backup file names found directly in the cube's backup directory, followed by
     * the server's backup record names. If that path is absent or is not a directory, the result
     * is empty and the records are not read. Example: a directory holding x.backup and notes.txt,
     * plus one record r1, gives [x.backup, r1].
     */
    @POST
    @Path("/getBackupFiles")
    @Produces(MediaType.APPLICATION_JSON)
    fun getBackupFiles(@HeaderParam("cubeName") cubeName: String, @Context request: HttpServletRequest): Array<String> {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            // getCubeBackupPath throws on a cube name containing / or \ before any path is built.
            val path = Paths.toFile(getCubeBackupPath(currentServer, cubeName))
            if (path.exists() && path.isDirectory) {

                val recordNames = currentServer.olapServer.getPBackupRecords(cubeName)
                // File.list returns null when the path cannot be listed; that case becomes an
                // empty array instead of a failure.
                val backupName = path.list()?.filter { it.endsWith(".backup") }?.toTypedArray() ?: arrayOf<String>()

                backupName + recordNames
            } else {
                arrayOf()
            }
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/recoveryFromLocal")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun recoveryFromLocal(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, ::RecoveryFromLocalCommandExecutor)

    @POST
    @Path("/downloadFromLocal")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/octet-stream")
    fun downloadFromLocal(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, ::DownloadFromLocalCommandExecutor)

    @POST
    @Path("/isReady")
    @Produces(MediaType.TEXT_PLAIN)
    fun isServerReady(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, isServerReadyAction)

    @POST
    @Path("/close")
    @Produces(MediaType.TEXT_PLAIN)
    fun close(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The close action runs first. Only a result of exactly "true" starts closeTask on a new
        // thread, so the reply is returned to the caller while closing runs in the background.
        val result: String = httpExecute(null, request, response, currentServer, closeResult)
        if (result == "true") {
            thread(block = closeTask)
        }
        return result
    }

    @GET
    @Path("/getRuntimeInfo")
    @Produces(MediaType.APPLICATION_JSON)
    fun getRuntimeInfo(@Context request: HttpServletRequest): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            FileTool.getRuntimeInfo(currentServer)
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * Always answers true and reads nothing from the request.
     */
    @POST
    @Path("/authentication")
    fun authentication(): Boolean = true

    @POST
    @Path("/fileTree")
    @Produces(MediaType.APPLICATION_JSON)
    fun getFileTree(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, fileTreeAction)

    /**
     * The row count is formatted by Res.numberFormat while the request locale is pushed, and the
     * text is returned rather than the number.
     */
    @POST
    @Path("/getCubeRowCount")
    fun getCubeRowCount(@HeaderParam("cubeName") cubeName: String, @Context request: HttpServletRequest): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            val rowCount = currentServer.olapServer.getRowCount(cubeName)
            Res.numberFormat(rowCount)
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/download")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/octet-stream")
    fun download(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, downloadAction)

    /**
     * Starts profile recording for the named cube and answers "true" once start returns; an
     * exception from start propagates instead.
     */
    @POST
    @Path("/startProfile")
    fun startProfile(@HeaderParam("cubeName") cubeName: String, @Context request: HttpServletRequest): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            currentServer.olapProfile.start(cubeName)
            "true"
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * Mirror of startProfile: answers "true" only after stop returns normally.
     */
    @POST
    @Path("/stopProfile")
    fun stopProfile(@HeaderParam("cubeName") cubeName: String, @Context request: HttpServletRequest): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            currentServer.olapProfile.stop(cubeName)
            "true"
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * Answers "true" or "false" as text, taken from isEnabledRecord for the cube.
     */
    @POST
    @Path("/getProfileState")
    fun getProfileState(@HeaderParam("cubeName") cubeName: String, @Context request: HttpServletRequest): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            currentServer.olapProfile.isEnabledRecord(cubeName).toString()
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * The profile is streamed into the response body, so the returned empty string is not the
     * payload. The HTML content type is set on the response before writing. commandId must parse
     * as a Long, or toLong throws NumberFormatException before anything is written.
     */
    @POST
    @Path("/getProfile")
    @Produces(MediaType.APPLICATION_JSON)
    fun getProfile(
        @HeaderParam("cubeName") cubeName: String, @HeaderParam("commandId") commandId: String,
        @Context request: HttpServletRequest, @Context response: HttpServletResponse
    ): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            response.contentType = "text/html;charset=utf-8"
            currentServer.olapProfile.readProfile(cubeName, commandId.toLong(), response.outputStream)
            ""
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/getSlowSql")
    @Produces(MediaType.APPLICATION_JSON)
    fun getSlowSql(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The HTML content type is set on the response before httpExecute runs, so it is in place
        // before any output.
        response.contentType = "text/html;charset=utf-8"
        return httpExecute(null, request, response, currentServer, slowSqlAction)
    }

    @POST
    @Path("/getProfileCommand")
    @Produces(MediaType.APPLICATION_JSON)
    fun getProfileCommand(
        @HeaderParam("cubeName") cubeName: String, @HeaderParam("commandId") commandId: String,
        @Context request: HttpServletRequest, @Context response: HttpServletResponse
    ): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            // A blank commandId fails here with IllegalArgumentException; any other non-numeric
            // value still fails in toLong below.
            require(commandId.isNotBlank())
            currentServer.olapProfile.readProfileCommand(cubeName, commandId.toLong(), response.outputStream)
            ""
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/exportProfile")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/octet-stream")
    fun exportProfile(
        @HeaderParam("cubeName") cubeName: String, @HeaderParam("commandId") commandId: String,
        @Context request: HttpServletRequest, @Context response: HttpServletResponse
    ): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            // Streams the exported profile to the response; commandId is parsed as a Long and
            // fails on non-numeric text.
            currentServer.olapProfile.exportProfile(cubeName, commandId.toLong(), response.outputStream)
            ""
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/exportSlowSql")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/octet-stream")
    fun exportSlowSql(
        @HeaderParam("cubeName") cubeName: String?, @HeaderParam("top") top: Int,
        @HeaderParam("startTime") startTime: String, @HeaderParam("endTime") endTime: String, @HeaderParam("hours") hours: Int,
        @Context request: HttpServletRequest, @Context response: HttpServletResponse
    ): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            // execSlowSqlParam turns the startTime and endTime headers and the hours count into
            // the start and end values that both export branches use.
            val (start, end) = TopProfileCommandExecutor.execSlowSqlParam(startTime, endTime, hours)

            // A missing or empty cubeName header selects exportOlapTopProfile, which takes no cube
            // name; otherwise exportTopProfile is called for that cube. top is passed unchanged to
            // either call.
            if (cubeName.isNullOrEmpty()) {
                currentServer.olapProfile.exportOlapTopProfile(top, start, end, response.outputStream)
            } else {
                currentServer.olapProfile.exportTopProfile(cubeName, top, start, end, response.outputStream)
            }
            ""
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * The JSON body is bound to ExportCommandInfo and handed to httpExecute as its first argument;
     * every other httpExecute caller here passes null.
     */
    @POST
    @Path("/export")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/octet-stream")
    fun query(
        exportCommandInfo: ExportCommandInfo,
        @Context request: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String =
        httpExecute(exportCommandInfo, request, response, currentServer, queryAction)

    @POST
    @Path("/import")
    fun import(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, importAction)

    @POST
    @Path("/getExecutingSessions")
    @Produces(MediaType.APPLICATION_JSON)
    fun getExecutingSessions(@Context request: HttpServletRequest): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {

            // The cube filter is read straight from the header and may be null; null or empty
            // returns every session.
            val cubeName = request.getHeader("cubeName")
            val sessions = ArrayList<SessionItem>()
            for (session in currentServer.sessionContainer.currentSessions) {
                sessions.add(session.createSessionItem())
            }
            // Sessions with no current command sort as -1, so they land after any session with an
            // execute time. For example, times 5, none and 12 sort as 12, 5, none.
            if (sessions.size > 1)
                sessions.sortByDescending { it.currentCommand?.executeTime ?: -1L }
            if (cubeName.isNullOrEmpty()) {
                JsonHelper.mapper.writeValueAsString(sessions)
            } else
                JsonHelper.mapper.writeValueAsString(sessions.filter {
                    it.currentTransactionItem?.cubeName == cubeName || it.currentCommand?.cubeName == cubeName
                })
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * Scans the live sessions in order for the id; the first match is snapshotted and serialized,
     * and an unknown id gives an empty string rather than JSON.
     */
    private fun getExecutingCommandState(sessionId: Long): String {
        val sessions = currentServer.sessionContainer.currentSessions
        var targetState: SessionItem? = null
        for (i in 0 until sessions.size) {
            val session = sessions[i]
            if (session.id == sessionId) {
                targetState = session.createSessionItem()
                break
            }
        }
        return if (targetState == null)
            ""
        else
            JsonHelper.mapper.writeValueAsString(targetState)

    }

    /**
     * Builds a serializable snapshot of the session. The transaction becomes its cube name plus
     * type name, and the command becomes its id, cube, text, state caption and execute time; each
     * part is null when the session has none.
     */
    private fun IOlapSession.createSessionItem(): SessionItem {
        val transaction = this.transactionHandler.tryGetCurrentTransaction()
        val command = this.currentCommand
        return SessionItem(this.id,
            if (transaction == null) null else TransactionItem(transaction.cubeName, transaction.type.name),
            if (command == null) null else CommandExecutorItem(
                command.commandId, command.cubeName, command.commandStr,
                command.commandStatistics.currentState.caption, command.commandStatistics.executeTime()
            )
        )
    }

    @POST
    @Path("/cancelExecuting")
    fun cancelExecutingSessions(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, cancelExecutingAction)

    /**
     * A runningBenchmark above zero is taken as a session id and looked up, which gives an empty
     * string if that session is gone. Otherwise the handler returns a SessionItem carrying that
     * same value as its id, with no transaction or command, so callers can read the value
     * directly.
     */
    @POST
    @Path("/getBenchmarkState")
    @Produces(MediaType.APPLICATION_JSON)
    fun getBenchmarkState(@Context request: HttpServletRequest): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            val sessionId = BenchmarkCommandExecutor.runningBenchmark
            if (sessionId > 0) {
                this.getExecutingCommandState(sessionId)
            } else {
                JsonHelper.mapper.writeValueAsString(SessionItem(sessionId, null, null))
            }
        } finally {
            OlapContext.pop(locale)
        }
    }

    /**
     * Copies benchmark.profile from rootPath/olaplogs/profile into the response line by line,
     * ending each line with \n whatever endings the file had. FileReader decodes with the platform
     * default charset, while toByteArray encodes UTF-8. A missing file gives an empty body.
     */
    @POST
    @Path("/getBenchmarkData")
    fun getBenchmarkData(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            val rootPath = currentServer.rootPath
            val benchmarkFile = Paths.get(rootPath, "olaplogs", "profile", "benchmark.profile").toFile()
            if (benchmarkFile.exists()) {
                BufferedReader(FileReader(benchmarkFile)).use { bufferedReader ->
                    var lineStr = bufferedReader.readLine()
                    val out = response.outputStream
                    while (lineStr != null) {
                        out.write((lineStr + "\n").toByteArray())
                        lineStr = bufferedReader.readLine()
                    }
                }
            }
            ""
        } finally {
            OlapContext.pop(locale)
        }
    }


    @POST
    @Path("/runBenchmarkTask")
    fun runBenchmarkTask(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Any runningBenchmark of zero or more blocks a new run, and the caller gets an empty
        // string instead of the action's result.
        if (BenchmarkCommandExecutor.runningBenchmark >= 0) {
            return ""
        }
        return httpExecute(null, request, response, currentServer, runBenchmarkAction)
    }

    @POST
    @Path("/upgradeServer")
    fun updateServer(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, updateServerAction)


    @POST
    @Path("/transportFile")
    fun transportFile(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, request, response, currentServer, transportAction)
    }

    @POST
    @Path("/getRecoveryFilesByStartLsn")
    fun getRecoveryFilesByStartLsn(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, request, response, currentServer, recoveryFilesAction)
    }

    @POST
    @Path("/switchVersion")
    fun switchVersion(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, request, response, currentServer, switchVersionAction)
    }

    @POST
    @Path("/deleteVersion")
    fun deleteVersion(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, request, response, currentServer, deleteVersionAction)
    }

    @POST
    @Path("/getVersionList")
    fun getVersionList(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        try {
            // currentVersion is added only when Version.currentVersion is set. Other versions are
            // collected only when a current version exists, so with none set the map serializes as
            // {}.
            val maps = HashMap<String, String>()
            val currentVersion = Version.currentVersion
            currentVersion?.toString()?.also {
                maps["currentVersion"] = it
            }
            val rootPath = currentServer.rootPath
            val root = Paths.toFile(rootPath)

            val others = ArrayList<Version>()

            val listFiles = root.listFiles()
            if (listFiles != null) {
                // Only directories directly under rootPath are considered. A null from listFiles,
                // which happens when the root cannot be listed, just yields no other versions.
                listFiles.forEach { f ->
                    if (f.isDirectory) {
                        // The whole name must be two numeric parts followed by at least one more
                        // dot-separated word part: 5.1.0 and 5.1.0.beta match, 5.1 does not.
                        val versionRegex = "^\\d+\\.\\d+(\\.\\w+)+".toRegex()
                        if (versionRegex.matches(f.name)) {
                            // The running version's own directory is skipped, so it is not listed
                            // a second time under otherVersions.
                            if (currentVersion != null && currentVersion.toString() != f.name) {
                                others.add(Version.createVersion(f.name))
                            }
                        }
                    }
                }
            }
            // Sorted by Version's natural order, highest first, and joined with tabs into one
            // string, for example "5.2.0\t5.1.3".
            val list = others.sortedDescending().map { it.stringValue }
            if (list.isNotEmpty()) {
                maps["otherVersions"] = list.joinToString("\t")
            }
            return JsonHelper.mapper.writeValueAsString(maps)
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/switchToMaster")
    fun switchToMaster(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, request, response, currentServer, switchToMasterAction)
    }

    @POST
    @Path("/getFunctionDefines")
    @Produces(MediaType.APPLICATION_JSON)
    fun getFunctions(@Context request: HttpServletRequest, @Context response: HttpServletResponse): Iterable<FunctionDefine> {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            currentServer.olapServer.functionDefines
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/getFunctionInfo")
    @Produces(MediaType.APPLICATION_JSON)
    fun getFunctionInfo(
        name: String,
        @Context request: HttpServletRequest,
        @Context response: HttpServletResponse
    ): FunctionInfo {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            currentServer.olapServer.getFunctionInfo(name)
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/getReplicationStatus")
    @Produces(MediaType.APPLICATION_JSON)
    fun getReplicationStatus(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            val olapServer = currentServer.olapServer
            val status = olapServer.status.toString()
            val res = HashMap<String, Any>()
            // Replication details are read only when the node is not a none node; the status key
            // is added in every case.
            if (!olapServer.isNoneNode) {
                val data = olapServer.replicationDisplayInfo

                val slaveNum = data["slaveNum"]
                val slaveHost = data["slaveHost"]

                if (slaveHost != null) {
                    // Each map value is a pair whose second element carries the payload.
                    // slaveHost's payload is cast to String, and the cast throws
                    // ClassCastException if it is anything else.
                    res["slaveHost"] = slaveHost.second as String
                }

                if (slaveNum != null) {
                    val nodes = ArrayList<String>()
                    @Suppress("UNCHECKED_CAST")
                    val slaverNodes = slaveNum.second as ArrayList<String>
                    if (slaverNodes.size > 0) {
                        slaverNodes.forEach {
                            // Keeps the trimmed segment between the first > and any second one;
                            // for example, "n1 > hostA" gives "hostA". An entry without > has no
                            // index 1 and throws IndexOutOfBoundsException.
                            val nodeAddr = it.split(">")[1].trim()
                            nodes.add(nodeAddr)
                        }
                    }
                    res["nodes"] = nodes
                }

            }

            res["status"] = status

            JsonHelper.mapper.writeValueAsString(res)
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/getReplicationDisplayInfo")
    @Produces(MediaType.TEXT_PLAIN)
    fun getReplicationDisplayInfo(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            val map = currentServer.olapServer.replicationDisplayInfo
            // An empty map is sent as an empty string, not as {}.
            if (map.isEmpty()) "" else JsonHelper.mapper.writeValueAsString(map)
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/getCurrentTime")
    @Produces(MediaType.TEXT_PLAIN)
    fun getCurrentTime(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            // Formatted in the JVM's default time zone. A new SimpleDateFormat is built per call,
            // so that non-thread-safe class is never shared between requests.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/commitHealthReport")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun commitHealthReport(
        healthReport: HealthReport,
        @HeaderParam("Authorization") authorization: String,
        @Context request: HttpServletRequest
    ): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            // Login happens after the locale push and before reports are touched. If loginByRole
            // throws, there is no user to log out and only the outer finally runs; the inner
            // finally logs out whether the commit succeeds or throws.
            val user = securityManager.loginByRole(authorization, "autoProxy")
            try {
                val reports = currentServer.olapServer.healthReports
                reports.commit(healthReport)
                "true"
            } finally {
                user.logout()
            }
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/solveAccessStrategyById")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun solveAccessStrategy(
        @HeaderParam("reportId") reportId: String,
        @HeaderParam("cubeName") cubeName: String?,
        @HeaderParam("Authorization") authorization: String,
        @Context request: HttpServletRequest
    ): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            val user = securityManager.loginByRole(authorization, "autoProxy")
            try {
                val reports = currentServer.olapServer.healthReports
                // Only an empty header maps to null; a missing header is already null. Whitespace
                // passes through as it is, unlike solveAccessStrategyByIds, which uses isBlank.
                reports.solveById(reportId, if (cubeName == "") null else cubeName)
                "true"
            } finally {
                user.logout()
            }
        } finally {
            OlapContext.pop(locale)
        }
    }


    @POST
    @Path("/solveAccessStrategyByIds")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun solveAccessStrategyByIds(
        reportIds: Array<String>,
        @HeaderParam("Authorization") authorization: String,
        @Context request: HttpServletRequest
    ): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            val user = securityManager.loginByRole(authorization, "autoProxy")
            try {
                reportIds.forEach { entry ->
                    // each entry is "reportId,cubeName"
                    val list = entry.split(',', limit = 2)
                    val reportId = list[0]
                    val cubeName = list[1]
                    // This inner loop ignores its element, so each entry's solveById runs once per
                    // element of reportIds: three entries give nine calls, three for each entry.
                    reportIds.forEach { _ ->
                        currentServer.olapServer.healthReports.solveById(
                            reportId, if (cubeName.isBlank()) null
                            else cubeName
                        )
                    }
                }

                "true"
            } finally {
                user.logout()
            }
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/solveAccessStrategyByTag")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun solveAccessStrategy(
        @HeaderParam("tag") tag: String,
        @HeaderParam("Authorization") authorization: String,
        @Context request: HttpServletRequest
    ): String {
        val locale = getLocale(request)
        OlapContext.push(locale)
        return try {
            val user = securityManager.loginByRole(authorization, "autoProxy")
            try {
                val reports = currentServer.olapServer.healthReports
                // Solves by tag while logged in as autoProxy; logout runs in the inner finally, as
                // in the other health-report handlers.
                reports.solveByTag(tag)
                "true"
            } finally {
                user.logout()
            }
        } finally {
            OlapContext.pop(locale)
        }
    }

    @POST
    @Path("/getCubeTaskCenter")
    @Produces(MediaType.APPLICATION_JSON)
    fun getCubeTaskCenter(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, cubeTaskCenterAction)

    @POST
    @Path("/cancelSingleTask")
    @Produces(MediaType.APPLICATION_JSON)
    fun cancelSingleTask(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, cancelSingleAction)

    @POST
    @Path("/cancelCubeTasks")
    @Produces(MediaType.APPLICATION_JSON)
    fun cancelCubeTasks(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, cancelCubeAction)


    @POST
    @Path("/getDynamicCalcDimensions")
    @Produces(MediaType.APPLICATION_JSON)
    fun getDynamicCalcDimensions(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, dynamicCalcAction)

    @POST
    @Path("/exchangeDCAndDCS")
    @Produces(MediaType.APPLICATION_JSON)
    fun exchangeDCAndDCS(@Context request: HttpServletRequest, @Context response: HttpServletResponse): String =
        httpExecute(null, request, response, currentServer, exchangeAction)


    /**
     * Holder that getDBStructure serializes; its only property is the cubes list, which the caller
     * fills after construction.
     */
    @Suppress("unused")
    private class OlapMetadataBuilder(val cubes: MutableList<String> = ArrayList())

    /**
     * Reads the cube's properties once, at construction. The searched text is every property
     * value, not the keys, and a match returns those same properties as an ImmutablePropertyBag.
     */
    class SimpleNameFilterBody(server: OlapServer, cubeName: String) : INameFilterBody<ImmutablePropertyBag> {
        val map: Map<String, String> = server.getCubeProperties(cubeName)
        override fun getFilterBody(): Iterator<String> {
            return map.values.iterator()
        }

        override fun createReturnBody() = ImmutablePropertyBag(map)
    }


    companion object {
        /**
         * Throws the runtime exception built by Res for any name containing a forward or back
         * slash, so the name stays a single path element. For example, "a/b" throws while "ab"
         * passes.
         */
        internal fun checkFileName(name: String) {
            if (name.contains("/") || name.contains("\\")) {
                throw Res.getRuntimeException(Res.dBManageServerException_1, name)
            }
        }

        /**
         * The cube's backup directory: backupPath joined with the cube name after checkFileName
         * has passed it.
         */
        internal fun getCubeBackupPath(currentServer: HttpOlapServer, cubeName: String): String {
            checkFileName(cubeName)
            val backupPath = currentServer.olapServer.backupPath
            return Paths.get(backupPath, cubeName).toString()
        }
    }

}
