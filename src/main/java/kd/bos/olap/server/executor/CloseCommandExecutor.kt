package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

/**
 * Close the server. On "true" the caller stops the server in another thread; HttpOlapServer.close
 * does not wait for the session that runs this command.
 */
class CloseCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"close.v1\"}"

    override val action: String
        get() = "olap:close"

    override val cmdName: String
        get() = "HttpCloseCommandExecutor"

    override fun executeCore(): String {
        // A server that is already closing is not closed a second time.
        return (!currentServer.isClosing).toString()
    }
}
