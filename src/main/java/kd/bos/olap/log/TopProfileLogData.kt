package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

class TopProfileLogData(val profileLogData: ProfileLogData, val cubeName: String) {
    /**
     * The CSV row of the record with the cube name as the last column.
     */
    val exportTableArray: Array<*> get() = arrayOf<Any?>(*profileLogData.exportTableArray, cubeName)
}
