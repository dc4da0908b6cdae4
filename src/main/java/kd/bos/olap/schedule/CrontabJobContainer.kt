/*
 * Loads the rules from ruleList.json, hands each one to CrontabJobManager with its job type in the
 * job data, and rewrites the file when rules change. A rule that fails to schedule at startup is
 * logged and skipped, but it stays in the list, so later saves keep it. When a job fires,
 * CrontabJob reads the type back and calls run on the server's container, which starts the
 * matching flow or executor. Reads and changes of the list are synchronized on the container.
 */
package kd.bos.olap.schedule

import java.io.Closeable
import java.io.File

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.executor.BackgroundOlapBackupCommandExecutor
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.BackupType

import org.quartz.CronExpression
import org.quartz.Job
import org.quartz.JobExecutionContext

/**
 * The crontab rules kept in conf/ruleList.json, each scheduled as a Quartz job. Creating the
 * container only schedules the jobs; none runs before its cron time.
 */
class CrontabJobContainer private constructor(private val server: HttpOlapServer, private val ruleFile: File) : Closeable {

    private val jobManager = CrontabJobManager()

    /**
     * A missing file gives an empty list; malformed JSON throws out of the constructor.
     */
    private val rules: CrontabJobRuleList =
        if (ruleFile.exists()) JsonHelper.mapper.readValue(ruleFile, CrontabJobRuleList::class.java) else CrontabJobRuleList()

    init {
        for (rule in rules.list) {
            try {
                schedule(rule)
            } catch (ex: Exception) {
                jobManager.logger.error("crontab job ${rule.jobName} not scheduled", ex)
            }
        }
    }

    val crontabJobRuleList: Collection<CrontabJobRule>
        /**
         * A copy, so callers can iterate over it while rules change.
         */
        @Synchronized get() = rules.list.toList()

    /**
     * A rule with the same job name is replaced. An invalid cron rule throws before anything
     * changes.
     */
    @Synchronized
    fun addCrontabJobRule(rule: CrontabJobRule) {
        CronExpression.validateExpression(rule.rule)
        // The old job is unscheduled before the new one is scheduled under the same name.
        if (rules.list.removeIf { it.jobName == rule.jobName }) {
            jobManager.removeJob(rule.jobName)
        }
        schedule(rule)
        rules.list.add(rule)
        save()
    }

    @Synchronized
    fun deleteCrontabJobRule(jobName: String) {
        // The job is removed even when no rule names it; the file is rewritten only when a rule
        // was removed.
        jobManager.removeJob(jobName)
        if (rules.list.removeIf { it.jobName == jobName }) {
            save()
        }
    }

    private fun schedule(rule: CrontabJobRule) {
        jobManager.addJob(rule.rule, rule.jobName, CrontabJob::class.java, hashMapOf(JOB_TYPE to rule.jobType.name))
    }

    private fun save() {
        JsonHelper.mapper.writeValue(ruleFile, rules)
    }

    private fun run(jobType: CrontabJobType) {
        // Any type other than AutoBackup and AutoClean must share its name with a BackupType, or
        // valueOf throws.
        when (jobType) {
            CrontabJobType.AutoBackup -> BackupFlow(server.olapServer, server.configItems, server.tempFolderPath).also { it.run() }.close()
            CrontabJobType.AutoClean -> AutoCleanupFlow(server.olapServer, server.configItems).run()
            else -> BackgroundOlapBackupCommandExecutor(server, BackupType.valueOf(jobType.name)).execute()
        }
    }

    override fun close() {
        jobManager.close()
    }

    /**
     * The Quartz job of every rule; the rule's job type says what it runs.
     */
    class CrontabJob : Job {
        override fun execute(context: JobExecutionContext) {
            // The job type was stored under JOB_TYPE as its enum name by schedule, so valueOf
            // turns it back into the same constant.
            val jobType = CrontabJobType.valueOf(context.mergedJobDataMap.getString(JOB_TYPE))
            HttpOlapServer.current.crontabJob.run(jobType)
        }
    }

    companion object {
        private const val JOB_TYPE = "jobType"

        fun create(server: HttpOlapServer, confPath: String): CrontabJobContainer {
            return CrontabJobContainer(server, Paths.get(confPath, "ruleList.json").toFile())
        }
    }
}
