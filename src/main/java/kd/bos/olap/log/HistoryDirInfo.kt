/*
 * Pairs a filename with an Instant.
 */
package kd.bos.olap.log

import java.time.Instant

class HistoryDirInfo(val filename:String,val time:Instant)
