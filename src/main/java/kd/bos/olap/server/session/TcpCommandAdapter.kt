/*
 * Turns one TCP request into an iterator of executors. Most routes yield a single executor, while
 * the batch route yields one for each command across all levels. Each executor comes from a
 * handler given the server and an OlapAgency, which carries the cube name, the parsed command, the
 * session, the request and the response. The "command" JSON is parsed into the class each route
 * expects, and routes that take no command pass null.
 */
package kd.bos.olap.server.session

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.addCrontabJobRuleHandler
import kd.bos.olap.server.backupHandler
import kd.bos.olap.server.backupOlapHandler
import kd.bos.olap.server.backupV2DefaultHandler
import kd.bos.olap.server.backupV2TimeHandler
import kd.bos.olap.server.computingHandler
import kd.bos.olap.server.deleteCrontabJobRuleHandler
import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olap.server.executor.SaveConcatMeExecutor
import kd.bos.olap.server.functionHandler
import kd.bos.olap.server.queryHandler
import kd.bos.olap.server.recoveryOlapHandler
import kd.bos.olap.server.recoveryV2Handler
import kd.bos.olap.server.timeBackupHandler
import kd.bos.olap.server.updateMetadataDefaultHandler
import kd.bos.olap.server.updateMetadataTestHandler
import kd.bos.olap.server.writeHandler
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.BatchCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo

/**
 * Maps a TCP command to the executors of the CoreService route named by the request property
 * "route", with the command read from the JSON in "command", as the HTTP routes do.
 */
class TcpCommandAdapter {
    /**
     * Nothing runs here; executors are only built. For batch, the command is parsed at once, but
     * each executor is created only as the iterator advances.
     */
    fun getCommandExecutor(request: OlapRequest): Iterator<AbstractCommandExecutor> {
        val olapRequest = request.request
        val json = olapRequest.getProperty("command")
        // The local helpers close over json and request, so every executor built here shares the
        // same session, request and response.
        fun <T> command(type: Class<T>): T = JsonHelper.mapper.readValue(json, type)
        fun create(commandInfo: CommandInfo?, creator: (HttpOlapServer, OlapAgency) -> AbstractCommandExecutor): AbstractCommandExecutor =
                creator(request.currentServer, OlapAgency(olapRequest.getProperty("cubeName"), commandInfo, request.session, olapRequest, request.response))
        // The cube named olapTestCube goes to the test metadata handler; any other name goes to
        // the default one.
        fun updateMetadata(cmd: MetadataCommandInfo) =
                create(cmd, if ("olapTestCube" == cmd.name) updateMetadataTestHandler else updateMetadataDefaultHandler)

        // Any route not listed throws IllegalArgumentException before an executor exists.
        val executor = when (val route = olapRequest.getProperty("route")) {
            "/httpolap/query" -> create(command(SelectCommandInfo::class.java), queryHandler)
            "/httpolap/function" -> create(command(FunctionCommandInfo::class.java), functionHandler)
            "/httpolap/computing" -> create(command(ComputingCommandInfo::class.java), computingHandler)
            "/httpolap/batch" -> {
                // Computing and metadata commands run one after another, as in CoreService.batch.
                return command(BatchCommandInfo::class.java).levels.asSequence().flatMap { it.commands.asSequence() }.map { cmd ->
                    when (cmd) {
                        is ComputingCommandInfo -> create(cmd, computingHandler)
                        is MetadataCommandInfo -> updateMetadata(cmd)
                        else -> throw Res.getRuntimeException("Unsupported commandInfo : $cmd")
                    }
                }.iterator()
            }
            "/httpolap/write" -> create(null, writeHandler)
            "/httpolap/updateMetadata" -> updateMetadata(command(MetadataCommandInfo::class.java))
            "/httpolap/backup" -> create(BackupCommandInfo(DirectFile()), backupHandler)
            "/httpolap/backup.v2" -> command(BackupCommandInfo::class.java).let {
                // A time other than -1, or any ignored id, selects the timed handler. For example,
                // time -1 with no ignored ids keeps the default handler and the parsed command.
                if (it.time != -1L || it.ignoreIds.isNotEmpty()) create(TimeBackupCommandInfo(it.time, it.ignoreIds), backupV2TimeHandler)
                else create(it, backupV2DefaultHandler)
            }
            "/httpolap/timeBackup" -> create(command(TimeBackupCommandInfo::class.java), timeBackupHandler)
            "/httpolap/backupOlap" -> create(null, backupOlapHandler)
            "/httpolap/recovery.v2" -> create(command(RecoveryCommandInfo::class.java), recoveryV2Handler)
            "/httpolap/recoveryOlap" -> create(null, recoveryOlapHandler)
            "/httpolap/addCrontabJobRule" -> create(null, addCrontabJobRuleHandler)
            "/httpolap/deleteCrontabJobRule" -> create(null, deleteCrontabJobRuleHandler)
            "/httpolap/saveConcatMe" -> create(null, ::SaveConcatMeExecutor)
            else -> throw IllegalArgumentException("unknown route: $route")
        }
        // A single executor is wrapped as well, so callers iterate over batch and single routes
        // the same way.
        return listOf(executor).iterator()
    }
}
