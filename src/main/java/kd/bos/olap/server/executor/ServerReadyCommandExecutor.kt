/*
 * Answers from currentServer.isClosing alone, the same test CloseCommandExecutor uses, so both
 * turn "false" together once closing starts.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

/**
 * "true" while the server takes commands, "false" once it is closing.
 */
class ServerReadyCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"isReady.v1\"}"

    override val action: String
        get() = "olap:isReady"

    override val cmdName: String
        get() = "HttpServerReadyCommandExecutor"

    override fun executeCore(): String {
        return (!currentServer.isClosing).toString()
    }
}
