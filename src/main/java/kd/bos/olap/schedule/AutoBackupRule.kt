/*
 * Holds one automatic backup job's name, backup type and cron rule string.
 */
package kd.bos.olap.schedule

import kd.bos.olapServer2.replication.BackupType

/**
 * 自动备份规则对象
 */
open class AutoBackupRule(
    /**
     * 备份任务名
     */
    val jobName: String = "",
    /**
     * 备份类型
     */
    val backupType: BackupType,
    /**
     * cron规则
     */
    val rule: String
) {
    /**
     * The no-argument form gives an empty name and rule with Total type.
     */
    constructor() : this("", BackupType.Total, "")
}
