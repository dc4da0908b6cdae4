/*
 * Starts an immediate backup of the whole OLAP server, with the backup kind taken from the
 * request's backupType property, and returns "true".
 */
package kd.bos.olap.server.executor

import kd.bos.olap.log.OlapBackupLogger
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.replication.BackupType

/**
 * 立即备份olap
 */
class BackupOlapCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency): AbstractCommandExecutor(currentServer,olapAgency) {
    /**
     * Read once at construction; commandStr embeds it as-is in the logged JSON.
     */
    private val backupType : String = olapAgency.request.getProperty("backupType")
    override val commandStr: String get() {
        return "{\"type\":\"backupOlap.v1\",\"backupType\":\"$backupType\"}"
    }

    override val action: String get() {
        return "olap:backup"
    }
    override val isSupportedCancel: Boolean get() {
        return true
    }
    override fun executeCore(): String {
        if(backupType.isEmpty())
            throw Res.getRuntimeException("BackupType is empty.")

        val olapServer = currentServer.olapServer
        // valueOf needs the text to match a BackupType constant name exactly, or it throws
        // IllegalArgumentException; the empty case is caught above with its own message.
        val backupType = BackupType.valueOf(backupType)
        olapServer.backupOlap(backupType, OlapBackupLogger(currentServer.olapServer), false)
        return true.toString()
    }
}
