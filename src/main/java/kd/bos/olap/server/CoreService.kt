/*
 * Exposes a JAX-RS resource under /httpolap whose POST endpoints mostly pass a command object (or
 * null), the servlet request and response, the owning server and a handler to httpExecute, and
 * return its String result. Some endpoints choose between two handlers based on the command's
 * contents, such as the metadata name or the backup time and ignored ids. The batch endpoint sends
 * each nested command back through computing or updateMetadata in level order. Recovery parses a
 * multipart upload and swaps the second part's stream in as the request body via
 * UploadFileRequest. The two list endpoints skip httpExecute and push a context built from the
 * request onto OlapContext around reading server state.
 */
package kd.bos.olap.server

import java.io.InputStream
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import kd.bos.olap.schedule.CrontabJobRule
import kd.bos.olap.server.executor.SaveConcatMeExecutor
import kd.bos.olap.server.http.HttpOlapRequest
import kd.bos.olap.server.http.HttpOlapResponse
import kd.bos.olap.server.http.getLocale
import kd.bos.olap.server.http.httpExecute
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.BatchCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import org.apache.commons.fileupload.FileItem
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import org.apache.commons.fileupload.servlet.ServletFileUpload

/**
 * Every endpoint reads or passes the one HttpOlapServer given at construction.
 */
@Path("/httpolap")
class CoreService(private val currentServer: HttpOlapServer) {

    @POST
    @Path("/query")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun query(selectCommandInfo: SelectCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(selectCommandInfo, req, response, currentServer, queryHandler)
    }

    @POST
    @Path("/function")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun function(functionCommandInfo: FunctionCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(functionCommandInfo, req, response, currentServer, functionHandler)
    }

    @POST
    @Path("/computing")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun computing(commandInfo: ComputingCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(commandInfo, req, response, currentServer, computingHandler)
    }

    @POST
    @Path("/batch")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun batch(commandInfo: BatchCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Levels run in list order, as do the commands within each level, each one synchronously.
        // An unsupported type or an exception from any command stops the rest. Nothing in this
        // method undoes commands that already ran.
        for (level in commandInfo.levels) {
            for (cmd in level.commands) {
                // Only ComputingCommandInfo and MetadataCommandInfo are accepted. Each reuses its
                // single-command endpoint, so it gets the same handler selection. The batch's
                // request and response are shared by all the calls, and each call's String result
                // is discarded.
                when (cmd) {
                    is ComputingCommandInfo -> {
                        computing(cmd, req, response)
                    }
                    is MetadataCommandInfo -> {
                        updateMetadata(cmd, req, response)
                    }
                    else -> {
                        throw Res.getRuntimeException("Unsupported commandInfo : $cmd")
                    }
                }
            }
        }
        // Reached only when every command finished without throwing; an empty batch, or levels
        // with no commands, also returns "true".
        return "true"
    }

    @POST
    @Path("/write")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun write(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // No body is deserialized into a command; httpExecute gets null and the raw request.
        return httpExecute(null, req, response, currentServer, writeHandler)
    }

    @POST
    @Path("/updateMetadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun updateMetadata(metadataCommand: MetadataCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Exact, case-sensitive match: only a cube named "olapTestCube" goes to the test handler.
        // Every other name, including null, takes the default handler.
        return if ("olapTestCube" == metadataCommand.name) {
            httpExecute(metadataCommand, req, response, currentServer, updateMetadataTestHandler)
        } else {
            httpExecute(metadataCommand, req, response, currentServer, updateMetadataDefaultHandler)
        }
    }

    @POST
    @Path("/backup")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun backup(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The request body is not bound here; a fresh BackupCommandInfo is built on each call.
        val command = BackupCommandInfo(DirectFile())
        return httpExecute(command, req, response, currentServer, backupHandler)
    }

    @POST
    @Path("/backup.v2")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun backupV2(commandInfo: BackupCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        //backup
        return when {
            // -1 marks "no time given". For example, time = -1 with empty ignoreIds uses the
            // default handler. Time = -1 with one ignored id, or any other time value, is copied
            // into a TimeBackupCommandInfo and sent to the time handler.
            commandInfo.time != -1L
                    || commandInfo.ignoreIds.isNotEmpty() -> {
                val timeBackupCommandInfo = TimeBackupCommandInfo(commandInfo.time, commandInfo.ignoreIds)
                httpExecute(timeBackupCommandInfo, req, response, currentServer, backupV2TimeHandler)
            }
            else -> {
                httpExecute(commandInfo, req, response, currentServer, backupV2DefaultHandler)
            }
        }
    }

    @POST
    @Path("/timeBackup")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun timeBackup(commandInfo: TimeBackupCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(commandInfo, req, response, currentServer, timeBackupHandler)
    }

    @POST
    @Path("/backupOlap")
    @Produces(MediaType.TEXT_PLAIN)
    fun backupOlap(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, backupOlapHandler)
    }
    //------------------------------------------------------------------------------------------------------------------
    // 恢复
    //------------------------------------------------------------------------------------------------------------------

    @POST
    @Path("/recovery")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun recovery(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The whole multipart body is parsed into FileItems up front, and the list keeps them all
        // so finally can delete each one.
        val factory = DiskFileItemFactory()
        val upload = ServletFileUpload(factory)
        val param = arrayListOf<FileItem>()
        for (fileItem in upload.parseRequest(req)) {
            param.add(fileItem)
        }
        // At least two parts are required, or an IllegalArgumentException is thrown before any
        // stream is opened. Only the second part (index 1) is used as the recovery data; the first
        // is not read.
        require(param.size > 1)
        val inputStream = param[1].inputStream
        // The cube name comes from the "cubeName" header, not from the multipart parts.
        val command = RecoveryCommandInfo(req.getHeader("cubeName"), DirectFile())
        // The handler then reads the uploaded part instead of the already-consumed multipart body,
        // while headers and everything else still come from req.
        val olapRequest = UploadFileRequest(inputStream, req)
        val olapResponse = HttpOlapResponse(response)
        // The finally runs whether the handler returns or throws, so the stream is closed and any
        // temporary files behind the parts are removed in both cases.
        try {
            return httpExecute(command, olapRequest, olapResponse, currentServer, recoveryHandler)
        } finally {
            // Large parts are kept in temporary files until deleted.
            inputStream.close()
            param.forEach { it.delete() }
        }
    }

    @POST
    @Path("/recovery.v2")
    fun recoveryV2(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The command arrives as JSON in the "command" header, which leaves the body stream unread
        // for the handler; unlike /recovery, no multipart parsing happens.
        val json = req.getHeader("command")
        val mapper = JsonHelper.mapper
        val command = mapper.readValue(json, RecoveryCommandInfo::class.java)
        return httpExecute(command, req, response, currentServer, recoveryV2Handler)
    }

    @POST
    @Path("/recoveryOlap")
    @Produces(MediaType.TEXT_PLAIN)
    fun recoveryOlap(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, recoveryOlapHandler)
    }

    // ------------------------------------------------------------------------------------------------------------------
    // 备份历史
    // ------------------------------------------------------------------------------------------------------------------
    @POST
    @Path("/getBackupHistory")
    @Produces(MediaType.APPLICATION_JSON)
    fun getBackupHistory(@Context req: HttpServletRequest, @Context response: HttpServletResponse): Array<String> {
        // The context is built from the request, pushed before the read and popped in finally, so
        // OlapContext is restored even if reading the records throws.
        val context = getLocale(req)
        return try {
            OlapContext.push(context)
            // Returns a snapshot array of the records as they are at call time.
            currentServer.olapServer.backupRecords.toTypedArray()
        } finally {
            OlapContext.pop(context)
        }
    }

    /**
     * Wraps the request so inputStream returns the given stream while everything else still
     * comes from the servlet request.
     */
    private class UploadFileRequest(private val upload: InputStream, req: HttpServletRequest) : HttpOlapRequest(req) {
        /**
         * The same stream instance is returned on every access, never reopened, so a later reader
         * continues from wherever an earlier one stopped.
         */
        override val inputStream: InputStream get() {
            return upload
        }
    }



    @POST
    @Path("/addCrontabJobRule")
    @Produces(MediaType.TEXT_PLAIN)
    fun addCrontabJobRule(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // As with /write, no command is bound; the handler gets null plus the raw request.
        return httpExecute(null, req, response, currentServer, addCrontabJobRuleHandler)
    }

    @POST
    @Path("/getCrontabJobRuleList")
    @Produces(MediaType.APPLICATION_JSON)
    fun getCrontabJobRuleList(@Context req: HttpServletRequest, @Context response: HttpServletResponse): Array<CrontabJobRule> {
        val context = getLocale(req)
        return try {
            OlapContext.push(context)
            // Same push/pop pattern as getBackupHistory, returning a snapshot array of the current
            // rules.
            currentServer.crontabJob.crontabJobRuleList.toTypedArray()
        } finally {
            OlapContext.pop(context)
        }
    }

    @POST
    @Path("/deleteCrontabJobRule")
    @Produces(MediaType.TEXT_PLAIN)
    fun deleteCrontabJobRule(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, deleteCrontabJobRuleHandler)
    }

    @POST
    @Path("/saveConcatMe")
    @Produces(MediaType.TEXT_PLAIN)
    fun saveConcatMe(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // A constructor reference to SaveConcatMeExecutor is passed as the handler, instead of the
        // named handler values the other endpoints use.
        return httpExecute(null, req, response, currentServer, ::SaveConcatMeExecutor)
    }
}
