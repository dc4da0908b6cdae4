// Stand-in for the engine library: backs a cube up to the response stream or an SMB share.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import kd.bos.olapServer2.backup.BackupFile
import kd.bos.olapServer2.backup.DirectFile

@JsonIgnoreProperties(ignoreUnknown = true)
class BackupCommandInfo() : CommandInfo() {
    constructor(target: BackupFile?) : this() {
        this.target = target
    }

    var target: BackupFile? = DirectFile()

    /** The state as of this time in epoch milliseconds; -1 means now. */
    var time: Long = -1L

    /** Transactions left out of a time backup. */
    var ignoreIds: List<Long> = emptyList()
}
