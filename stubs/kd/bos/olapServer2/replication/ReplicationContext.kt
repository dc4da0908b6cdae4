// Stand-in for the engine library's replication settings: this node's port, root, proxy token and config fingerprint.
package kd.bos.olapServer2.replication

import java.io.File
import java.security.MessageDigest

class ReplicationContext(
    private val webPort: Int,
    val rootPath: String,
    val proxyToken: () -> String,
    val autoMasterNode: Boolean
) {
    private val digest = MessageDigest.getInstance("MD5")

    fun getWebPort(): Int = webPort

    /** Feeds the sensitive configuration into the fingerprint. */
    fun update(b: Byte) = digest.update(b)

    fun update(bytes: ByteArray) = digest.update(bytes)

    /** This node's `<rootPath>/conf/replication.xml`; a missing file is a lone node. */
    fun readConf(): ReplicationConf = ReplicationConf.read(File(File(rootPath, "conf"), "replication.xml"), false, rootPath)
}

enum class ReplicationStatus { None, Master, Slave }

enum class BackupType { Total, Increment, CleanFiles, ConditionIncrement }

class CleanedBackupFileInfo(val cubeName: String, val backupTime: java.time.Instant, val isEmpty: Boolean)
