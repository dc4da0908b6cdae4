/*
 * Enumerates the kinds of crontab job, from total and incremental runs to backup and cleanup.
 */
package kd.bos.olap.schedule

enum class CrontabJobType {
    Total,
    Increment,
    CleanFiles,
    ConditionIncrement,
    AutoBackup,
    AutoClean
}
