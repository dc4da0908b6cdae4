/*
 * Serializes the server's task list for the named cube straight to JSON and returns it.
 * CancelCubeTasksCommandExecutor walks the same list to cancel every task.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper

/**
 * The running tasks of a cube, as JSON [{partitionId, taskId}], the ids cancelSingleTask takes.
 */
class CubeTaskCenterCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"cubeTaskCenter.v1\"}"

    override val action: String
        get() = "olap:getCubeTaskCenter"

    override val cmdName: String
        get() = "HttpCubeTaskCenterCommandExecutor"

    override fun executeCore(): String {
        return JsonHelper.mapper.writeValueAsString(server.getCubeTasks(cubeName))
    }
}
