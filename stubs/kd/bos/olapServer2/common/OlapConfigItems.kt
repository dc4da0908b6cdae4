// Stand-in for the engine library: the engine's own configuration items.
package kd.bos.olapServer2.common

import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigBoolTypeItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigLongTypeItem

object OlapConfigItems {
    /** Milliseconds a transaction trace may run. */
    val transactionTraceTimeoutConfigItem = OlapConfigLongTypeItem("transactionTraceTimeout", 30000, 1, Long.MAX_VALUE)

    val slowTraceTimeSecondsConfigItem = OlapConfigLongTypeItem("slowTraceTimeSeconds", 3, 0, Long.MAX_VALUE)

    /** Milliseconds a command that supports timeouts may run. */
    val commandTimeoutConfigItem = OlapConfigLongTypeItem("commandTimeout", 3600000, 1, Long.MAX_VALUE)

    val dynamicCalcConfigItem = OlapConfigBoolTypeItem("dynamicCalc", false, editable = false)

    val dynamicCalcAndStoredConfigItem = OlapConfigBoolTypeItem("dynamicCalcAndStored", false, editable = false)

    /** Days a backup is kept by the cleanup. */
    val retainDaysConfigItem = OlapConfigItem.OlapConfigIntTypeItem("retainDays", 7, min = 0)

    /** Backups of a cube the cleanup always keeps, however old. */
    val minRetainFilesConfigItem = OlapConfigItem.OlapConfigIntTypeItem("minRetainFiles", 3, min = 0)

    private val items: Map<String, OlapConfigItem> = listOf(
        transactionTraceTimeoutConfigItem,
        slowTraceTimeSecondsConfigItem,
        commandTimeoutConfigItem,
        dynamicCalcConfigItem,
        dynamicCalcAndStoredConfigItem,
        retainDaysConfigItem,
        minRetainFilesConfigItem
    ).associateBy { it.name }

    fun getItems(): Map<String, OlapConfigItem> = items
}
