/*
 * Base for commands the server runs on its own. It builds an agency with an empty cube name, a
 * BackgroundCommandInfo wrapping commandStr, a fresh session, and empty request and response
 * objects. Every such command supports cancel and skips the permission check. Because the cube
 * name is empty, no trace log is written.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.EmptyOlapRequest
import kd.bos.olap.server.session.EmptyOlapResponse
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.server.session.OlapSession
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.LSNChangeable
import kd.bos.olapServer2.dataSources.BackgroundCommandInfo

/**
 * 所有的命令提交后台执行器基类
 */
abstract class BackgroundCommandExecutor constructor(
        currentServer: HttpOlapServer,
        override val commandStr: String
) : AbstractCommandExecutor(currentServer, OlapAgency("", BackgroundCommandInfo(commandStr), OlapSession(currentServer, true), EmptyOlapRequest, EmptyOlapResponse)) {

    /**
     * 支持cancel操作。属性
     */
    override val isSupportedCancel: Boolean = true

    /**
     * 是否支持自动取消。属性
     * 默认：false
     */
    protected open val isSupportedAutoCancel = false

    /**
     * Left empty, so background commands perform no permission check.
     */
    override fun assertAction() {

    }

    override fun createCancellable(): ICancellable {
        return if (isSupportedAutoCancel)
            // With auto-cancel enabled, the token is tied to the current node's LSN through
            // LSNChangeable instead of a plain cancellable.
            LSNChangeable(currentServer.olapServer.currentNode())
        else
            super.createCancellable()
    }
}
