/*
 * Runs a cube backup request and sends the result either straight into the HTTP response or onto
 * an SMB share, chosen by the runtime type of the command's target. For a direct target, the
 * response gets a Content-Disposition header with a timestamped name, and the server writes the
 * backup into the response stream. For an SMB target, the backup is first written to a local temp
 * file and then copied to the share in 4096-byte chunks. The temp file is deleted in every case,
 * and the share file is removed on failure only if this call created it. Any other target type
 * raises an exception carrying its class name.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

import jcifs.smb.SmbFile
import jcifs.smb.SmbFileOutputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.backup.SMBBackupFile
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class BackupCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    companion object {
        /**
         * Builds the name from the cube name and the current local time to the second, e.g. cube
         * "sales" gives "sales-" followed by 14 digits and ".backup". A new SimpleDateFormat is
         * made on each call.
         */
        fun getFileName(cubeName: String) :String {
            val date = Date()
            val format = SimpleDateFormat("yyyyMMddHHmmss")
            val timeStr = format.format(date.time)
            return "$cubeName-$timeStr.backup"
        }
    }

    override val commandStr: String get() {
        return command.toString()
    }

    override val action: String get() {
        return "cube:backup"
    }

    override val cmdName: String get() {
        return "HttpBackupCommandExecutor"
    }

    override val isSupportedCancel: Boolean get() {
        return true
    }

    /**
     * Narrows the base command to BackupCommandInfo; any other command type fails here with a
     * ClassCastException.
     */
    override val command: BackupCommandInfo get() {
        return super.command as BackupCommandInfo
    }

    override val  transactionType: Int get() {
        return TransactionTypes.NoneTransaction.code
    }

    override fun executeCore(): String {
        val fileName = getFileName(cubeName)
        val targetFile = command.target
        when (targetFile) {
            is DirectFile -> {
                olapAgency.response.setProperty("Content-Disposition", "attachment;filename=$fileName")
                server.backup(command, session, olapAgency.response.outputStream)
            }
            is SMBBackupFile -> {
                val smbUrl = FileTool.smbUrl(targetFile)
                val file = SmbFile("$smbUrl/$fileName")
                // Set only when this call created the share file, so the error path never deletes
                // a backup that already existed under that name.
                var delWhenError = false
                if (!file.exists()) {
                    file.createNewFile()
                    delWhenError = true
                }

                // back up to a local temp file first, then copy it to the SMB share
                val tempFile = ITempFolder.createTempFile(this.javaClass.simpleName, ".tmp")
                try {
                    FileOutputStream(tempFile).use {
                        server.backup(command, session, it)
                    }
                    FileInputStream(tempFile).use {
                            inputStream->
                        SmbFileOutputStream(file).use {
                            val buffer = ByteArray(4096)
                            var size = inputStream.read(buffer)
                            // read returns -1 at end of stream, which ends the loop; each positive
                            // count is written exactly as read.
                            while (size >= 0) {
                                it.write(buffer, 0, size)
                                size = inputStream.read(buffer)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    if (delWhenError) {
                        file.delete()
                    }
                    // Rethrows the original exception after cleanup, so the caller sees the real
                    // cause; the finally block still removes the temp file.
                    throw ex
                } finally {
                    tempFile.delete()
                }
            }
            else -> {
                throw RuntimeException(targetFile!!.javaClass.simpleName)
            }
        }
        // Success is reported as the string "true"; the backup bytes travel through the streams,
        // not the return value.
        return true.toString()
    }
}
