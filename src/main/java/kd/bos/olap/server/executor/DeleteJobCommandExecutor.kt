/*
 * Deletes a scheduled job rule from the server's crontab, by the jobName request property, and
 * returns "true".
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

/**
 * 删除调度任务
 */
class DeleteJobCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String get() {
        return "{\"type\":\"deleteJob.v1\"}"
    }

    override val action: String get() {
        return "olap:deleteJob"
    }

    override val cmdName: String get() {
        return "HttpDeleteJobCommandExecutor"
    }

    override fun executeCore(): String {
        // The name is passed on without checks; deleteCrontabJobRule decides how an empty or
        // unknown name is handled.
        val jobName = olapAgency.request.getProperty("jobName")
        currentServer.crontabJob.deleteCrontabJobRule(jobName)
        return true.toString()
    }
}
