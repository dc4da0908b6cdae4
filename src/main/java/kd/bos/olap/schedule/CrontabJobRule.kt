package kd.bos.olap.schedule

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A scheduled job: its unique name, what it runs and its Quartz cron rule.
 */
class CrontabJobRule @JsonCreator constructor(
    @JsonProperty("jobName")
    val jobName: String,
    @JsonProperty("jobType")
    val jobType: CrontabJobType,
    @JsonProperty("rule")
    val rule: String
)
