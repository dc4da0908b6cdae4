/*
 * Restores a cube from a backup stream after checking that the command names this executor's cube,
 * that the cube does not already exist, and that replication status is None or Master. A
 * direct-file source reads the backup from the request body. On a master, that body is first saved
 * to the redo directory, sent to every listed slave node, and then replayed locally from the saved
 * file. An SMB source is copied to a local temp file and recovered from that copy. Streams and
 * temp files are closed and deleted in finally blocks, whether recovery succeeds or fails.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.io.InputStream
import java.io.OutputStream

import jcifs.smb.SmbFile
import jcifs.smb.SmbFileInputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.backup.SMBBackupFile
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.tools.HttpTools

class RecoveryCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String get() {
        return command.toString()
    }

    override val action: String get() {
        return "cube:recovery"
    }

    override val cmdName: String get() {
        return "HttpRecoveryCommandExecutor"
    }

    /**
     * Narrows the base command to a RecoveryCommandInfo; a command of another type makes this cast
     * throw ClassCastException.
     */
    override val command: RecoveryCommandInfo get() {
        return super.command as RecoveryCommandInfo
    }

    override val isSupportedCancel: Boolean get() {
        return true
    }

    override fun executeCore(): String {
        // The agency's cubeName is used for the existence check and the master transfer, while the
        // command is what gets recovered, so the two must agree.
        if (cubeName != command.cubeName) {
            throw IllegalArgumentException("inconsistent names,cubeName[$cubeName] != command.cubeName[${command.cubeName}]")
        }

        // Recovery never overwrites, so an existing cube fails the command before any backup
        // stream is read.
        if (existCube(cubeName)) {
            throw Res.getRuntimeException(Res.httpRecoveryCommandExecutorException_2, cubeName)
        }

        // Any status other than None or Master, such as a slave, is rejected before recovery
        // starts.
        when(server.status) {
            ReplicationStatus.None, ReplicationStatus.Master -> executeRecovery()
            else -> throw Res.getRuntimeException("not support recovery,current replication status is ${server.status.name}")
        }

        return "true"
    }

    /**
     * Asks the server's getMetadataNames function about the cube path alone, without children.
     * Only the exact string "true" in its exist entry counts as present.
     */
    private fun existCube(cubeName: String): Boolean {
        val info = FunctionCommandInfo("getMetadataNames").apply {
            this.parameters["path"] = cubeName
            this.parameters["children"] = "false"
        }

        val propertyBag = server.executeFunction(info, OlapSession(""))
        return propertyBag["exist"] == "true"
    }

    private fun executeRecovery() {
        val source = command.source
        if (source is DirectFile) {
            // A master must pass the backup on to its slaves before restoring it, so the request
            // stream goes to masterRecovery instead of being recovered directly.
            if (server.status == ReplicationStatus.Master) {
                masterRecovery(server, cubeName)
                return
            }
            server.recovery(command, session, olapAgency.request.inputStream)
        } else if (source is SMBBackupFile) {
            var file: File? = null
            var inputStream: InputStream? = null
            try {
                // Recovery reads from a local copy of the SMB file. The finally block closes that
                // stream and deletes the copy whether or not recovery throws.
                file = copyToLocalFile(source)
                inputStream = file.inputStream()
                server.recovery(command, session, inputStream)
            } finally {
                inputStream?.close()
                file?.delete()
            }
        }
    }

    private fun masterRecovery(server: OlapServer, cubeName: String) {
        // The slaveNum entry is cast to a Pair whose second element is the list of slave nodes. A
        // missing entry fails before anything is written.
        val slaveNum = server.replicationDisplayInfo["slaveNum"] ?: throw IllegalArgumentException("recovery $cubeName error,slaveNum is null")
        var file: File? = null
        var inputStream: InputStream = olapAgency.request.inputStream

        try {
            val slaverNodes = (slaveNum as Pair<*, *>).second as ArrayList<*>
            val fileName = "${cubeName}_${System.currentTimeMillis()}.tmp"
            // The request body can be read only once, so it is saved under a unique, timestamped
            // name in the redo directory. That one file then feeds every slave transfer and the
            // local restore.
            file = FileTool.writeBackupFileToRedoDir(inputStream, server.redoPath, fileName)

            slaverNodes.apply {
                // With an empty node list, no transfer happens and only the local restore runs.
                if (this.size > 0) { //远程广播
                    this.forEach {
                        var socketAddress = it.toString().split(">")[1].trim()

                        val tmpIndex = socketAddress.lastIndexOf(":")
                        var ip = socketAddress.substring(0, tmpIndex)
                        ip = HttpTools.getStandardIpAddress(ip)

                        val port = socketAddress.substring(tmpIndex + 1)
                        socketAddress = "$ip:$port"
                        HttpTools.transportRecoveryFile(socketAddress, server.proxyToken, cubeName, file)
                    }
                }
            }

            // Reopening the saved file gives recovery a stream that starts at the first byte
            // again, after the transfers have read the file.
            inputStream = file.inputStream()

            // This overload also receives the redo file name.
            server.recovery(command, session, inputStream, fileName)
        } finally {
            inputStream.close()
            file?.delete()
        }
    }

    /**
     * Copies an SMB backup into a new local temp file in 4096-byte chunks and returns that file. A
     * missing remote file raises an IOException before any temp file is created.
     */
    private fun copyToLocalFile(source: SMBBackupFile): File {
        val url = FileTool.smbUrl(source)
        val smbFile = SmbFile(url)
        if (!smbFile.exists()) {
            throw Res.getIOException(Res.httpRecoveryCommandExecutorException_1, source.url)
        }

        var localFile: File? = null
        var `in`: InputStream? = null
        var out: OutputStream? = null
        try {
            `in` = SmbFileInputStream(smbFile)

            localFile = ITempFolder.createTempFile(this::class.java.simpleName, ".tmp")
            out = localFile.outputStream()
            val bytes = ByteArray(4096)
            var count = `in`.read(bytes)
            // read returns -1 only at end of stream, so a read of zero bytes keeps the loop going.
            while (count >= 0) {
                out.write(bytes, 0, count)
                count = `in`.read(bytes)
            }
        } catch (e: Throwable) {
            // The caller never receives a partial copy, so it is removed here.
            out?.close()
            localFile?.delete()
            throw e
        } finally {
            `in`?.close()
            out?.close()
        }
        return localFile!!
    }
}
