/*
 * Cancels the session named by the request's sessionId property through the server's session
 * container, and returns an empty string.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

/**
 * 取消会话
 */
class CancelCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String get() {
        return "{\"type\":\"cancel.v1\"}"
    }

    override val action: String get() {
        return "olap:cancel"
    }

    override val cmdName: String get() {
        return "HttpCancelCommandExecutor"
    }

    override fun executeCore(): String {
        val sessionStr = olapAgency.request.getProperty("sessionId")
        // An empty sessionId becomes -1 before cancel is called; non-numeric text throws
        // NumberFormatException from toLong.
        val sessionId = if (sessionStr.isEmpty()) -1L else sessionStr.toLong()
        currentServer.sessionContainer.cancel(sessionId)
        return ""
    }
}
