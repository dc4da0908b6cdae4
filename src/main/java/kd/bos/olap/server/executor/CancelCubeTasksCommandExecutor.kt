/*
 * Asks the server for the cube's current tasks and cancels each one by its partition and task id.
 * A cube with no tasks cancels nothing and still answers "true".
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

/**
 * Cancel every running task of a cube.
 */
class CancelCubeTasksCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"cancelCubeTasks.v1\"}"

    override val action: String
        get() = "olap:cancelCubeTasks"

    override val cmdName: String
        get() = "HttpCancelCubeTasksCommandExecutor"

    override fun executeCore(): String {
        for (task in server.getCubeTasks(cubeName)) {
            server.cancelSingleTask(cubeName, task.partitionId, task.taskId)
        }
        return true.toString()
    }
}
