/*
 * Wraps a Quartz scheduler obtained from StdSchedulerFactory and started on construction,
 * registering cron-driven jobs under one fixed job group and one fixed trigger group. Each job's
 * trigger is named by appending "_trigger" to the job name, and addJob, removeJob and getAllJobs
 * all rely on that naming to find a job's trigger again. addJob, removeJob and getAllJobs are
 * synchronized on the instance, while getTrigger is not. close shuts the scheduler down and waits
 * for running jobs.
 */
package kd.bos.olap.schedule

import java.io.Closeable
import java.text.SimpleDateFormat
import org.quartz.CronScheduleBuilder
import org.quartz.CronTrigger
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobDetail
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.SchedulerException
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey
import org.quartz.impl.JobDetailImpl
import org.quartz.impl.StdSchedulerFactory
import org.quartz.impl.matchers.GroupMatcher
import org.quartz.impl.triggers.CronTriggerImpl
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("DuplicatedCode", "UNCHECKED_CAST")
class CrontabJobManager : Closeable {
    val logger: Logger = LoggerFactory.getLogger(javaClass.simpleName)
    private val scheduler: Scheduler = StdSchedulerFactory().getScheduler()

    init {
        // The scheduler is started only if it is neither running already nor shut down, because
        // Quartz cannot restart a scheduler after shutdown.
        if (!scheduler.isStarted && !scheduler.isShutdown) {
            scheduler.start()
        }
    }

    /**
     * 添加一个job
     *
     * @param cron      cron表达式
     * @param jobName   job名字
     * @param jobClass  job对应的class
     * @param params    要传递的参数
     */
    @Synchronized
    fun addJob(cron: String, jobName: String, jobClass: Class<out Job>, params: HashMap<String, String>? = null) {

        // //////////////////JobDetail是具体Job的描述/////////////////////////////////////////////
        val jobBuilder = JobBuilder.newJob(jobClass).withIdentity(jobName, JOB_GROUP_NAME)
        // When params is null the job data map stays empty; otherwise every entry is copied in as
        // string job data for the job to read.
        if(params!=null) {
            for ((k,v) in params) {
                jobBuilder.usingJobData(k, v)
            }
        }

        // The job key is (jobName, JOB_GROUP_NAME), so adding a name that is already scheduled
        // makes scheduleJob throw ObjectAlreadyExistsException.
        val jobDetail: JobDetail = jobBuilder.build()
        // ///////////////////Trigger触发器///////////////////////////////////////////////
        val trigger: CronTriggerImpl = TriggerBuilder.newTrigger()
            .withIdentity(jobName + "_" + "trigger", TRIGGER_GROUP_NAME).startNow() // 立即生效
            .withSchedule(
                CronScheduleBuilder.cronSchedule(cron)
                    .withMisfireHandlingInstructionDoNothing()
            ) // withMisfireHandlingInstructionDoNothing()表示在cron执行过程中，如果有delay，就不要执行错过的步骤，直接重新cron.
            .build() as CronTriggerImpl

        trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING) // 和上面的设置一个意思
        // ////////////////////scheduler调度器/////////////////////////////////////////////
        scheduler.scheduleJob(jobDetail, trigger)
    }

    /**
     * 删除一个job
     * @param jobName the name of the quartz job
     */
    @Synchronized
    fun removeJob(jobName: String) {
        // This must match the key built in addJob; for example, jobName "daily" gives trigger
        // "daily_trigger" in TRIGGER_GROUP_NAME.
        val triggerKey = TriggerKey.triggerKey(jobName + "_" + "trigger", TRIGGER_GROUP_NAME)

        // The trigger is paused and unscheduled before the job is deleted; for a name that was
        // never added, Quartz returns false from these calls and the result is ignored.
        scheduler.pauseTrigger(triggerKey)
        scheduler.unscheduleJob(triggerKey)
        scheduler.deleteJob(JobKey.jobKey(jobName, JOB_GROUP_NAME))
    }

    @Synchronized
    fun getAllJobs(): HashMap<TriggerKey, JobDetailImpl> {
        val map = HashMap<TriggerKey, JobDetailImpl>()
        // Only triggers in TRIGGER_GROUP_NAME are listed; addJob puts only cron triggers there,
        // which is what makes the CronTrigger cast below hold.
        val triggerKeys: Set<TriggerKey?> = scheduler.getTriggerKeys(GroupMatcher.groupEquals(TRIGGER_GROUP_NAME))

        for (key in triggerKeys) {
            val trigger = scheduler.getTrigger(key) as CronTrigger

            val jobKey = trigger.jobKey
            val jobDetail = scheduler.getJobDetail(jobKey) as JobDetailImpl
            // The key set is typed as nullable, so the key is asserted non-null before it is
            // stored.
            map.put(key!!, jobDetail)
        }
        return map
    }


    fun getTrigger(triggerKey: TriggerKey): Trigger {
        return scheduler.getTrigger(triggerKey)
    }

    override fun close() {
        try {
            if (scheduler.isStarted || !scheduler.isShutdown) {
                // Passing true makes shutdown wait until running jobs have finished.
                scheduler.shutdown(true)
            }
        }catch (ex: SchedulerException) {
            logger.error(ex.message, ex)
        }
    }


    companion object {
        /**
         * These group names scope every key this class builds, so jobs scheduled elsewhere in
         * other groups are not seen by getAllJobs.
         */
        private const val JOB_GROUP_NAME = "CRONTAB_JOB_GROUP"
        private const val TRIGGER_GROUP_NAME = "CRONTAB_TRIGGER_GROUP"

         val dataFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")



    }


}
