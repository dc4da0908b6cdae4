package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.LogMessage

/**
 * One profile-log record: the command text and its timing line, both under the same id.
 */
class ProfileLogElem(val id: Long, val commandMsg: LogMessage, val profileMsg: LogMessage)
