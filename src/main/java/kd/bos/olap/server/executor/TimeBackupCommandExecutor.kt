/*
 * Runs a time-based backup of the current cube and streams it into the response as a downloadable
 * attachment named after the cube and the request time.
 */
package kd.bos.olap.server.executor

import java.text.SimpleDateFormat
import java.util.Date

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo

/**
 * 按时间备份，备份内容以附件形式写入响应
 */
class TimeBackupCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr get() = command.toString()
    override val action get() = "cube:backup"
    override val cmdName get() = "HttpTimeBackupCommandExecutor"
    /**
     * The command is cast to TimeBackupCommandInfo; any other command type fails with
     * ClassCastException.
     */
    override val command get() = super.command as TimeBackupCommandInfo

    override fun executeCore(): String {
        // The attachment header is set before the backup writes to the output stream, since
        // headers cannot follow body data.
        olapAgency.response.setProperty("Content-Disposition", "attachment;filename=${getFileName()}")
        server.timeBackup(command, session, olapAgency.response.outputStream)
        return "true"
    }

    private fun getFileName(): String {
        // The stamp uses the server's local clock at second precision, giving names like
        // sales-yyyyMMddHHmmss.backup.
        val format = SimpleDateFormat("yyyyMMddHHmmss")
        val date = Date()
        val timeStr = format.format(date.time)
        return "${cubeName}-${timeStr}.backup"
    }
}
