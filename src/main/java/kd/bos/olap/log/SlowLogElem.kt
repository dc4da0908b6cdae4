package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

/**
 * One entry of SlowLogArray, timed by the record's total time. The no-argument form is an empty
 * slot.
 */
class SlowLogElem(var profileLogData: ProfileLogData?, val cubeName: String) {

    constructor() : this(null, "")

    var execTime: Long = profileLogData?.end ?: -1L

    fun isNotEmptyMsg(): Boolean = profileLogData != null

    /**
     * Same statement structure: the same cube, command type and command hash.
     */
    fun equalsCommand(other: SlowLogElem): Boolean {
        val data = profileLogData ?: return false
        val otherData = other.profileLogData ?: return false
        return cubeName == other.cubeName && data.commandType == otherData.commandType && data.commandHash == otherData.commandHash
    }
}
