/*
 * Reads a CrontabJobRule from the request body and adds it to the server's crontab container, then
 * answers "true". A malformed body or an invalid cron rule throws before any rule changes.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.schedule.CrontabJobRule
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper

/**
 * Add a scheduled job; the body is the CrontabJobRule JSON.
 */
class AddJobCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"addJob.v1\"}"

    override val action: String
        get() = "olap:addJob"

    override val cmdName: String
        get() = "HttpAddJobCommandExecutor"

    override fun executeCore(): String {
        val rule = JsonHelper.mapper.readValue(olapAgency.request.inputStream, CrontabJobRule::class.java)
        currentServer.crontabJob.addCrontabJobRule(rule)
        return true.toString()
    }
}
