/*
 * Runs an OLAP backup of the given type as a background command. The secondary constructor builds
 * a JSON command string recording the type and origin. executeCore performs the backup with a
 * backup logger and returns "true".
 */
package kd.bos.olap.server.executor

import kd.bos.olap.log.OlapBackupLogger
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer2.replication.BackupType

class BackgroundOlapBackupCommandExecutor constructor(
        currentServer: HttpOlapServer,
        command: String,
        val backupType: BackupType
) : BackgroundCommandExecutor(currentServer, command) {

    constructor(currentServer: HttpOlapServer, backupType: BackupType) : this(currentServer, """{"type":"backupOlap.v1","backupType":"$backupType","from":"BackgroundOlapBackupCommandExecutor"}""", backupType)

    override fun executeCore(): String {
        currentServer.olapServer.backupOlap(backupType, OlapBackupLogger(currentServer.olapServer), true)
        return rtnValue
    }

    /**
     * Auto-cancel stays off, so the backup gets the ordinary cancellable token.
     */
    override val isSupportedAutoCancel = false

    override val action: String get() = "olap:backup"

}
