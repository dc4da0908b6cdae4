/*
 * Gives CommandLogRecord a second name for use in this package.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord

typealias CommandLogRecordEntity = CommandLogRecord
