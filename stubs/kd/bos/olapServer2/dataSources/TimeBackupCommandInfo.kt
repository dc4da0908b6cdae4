// Stand-in for the engine library: backs a cube up as it was at a given time.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class TimeBackupCommandInfo() : CommandInfo() {
    constructor(time: Long, ignoreIds: List<Long>) : this() {
        this.time = time
        this.ignoreIds = ignoreIds
    }

    /** Epoch milliseconds; -1 means now. */
    var time: Long = -1L

    /** Transactions left out of the backup. */
    var ignoreIds: List<Long> = emptyList()
}
