/*
 * Post-receive state. The next message requires an idle assistant worker, or require throws
 * IllegalArgumentException; it is then handled exactly as TcpIdle would handle it.
 */
package kd.bos.olap.server.tcp.fsm

import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.server.tcp.TcpSessionManager

object TcpWorking : ITcpMachine {
    override val state = ITcpMachine.State.Working
    override fun deal(sessionManager: TcpSessionManager, messageInfo: RequestMessageInfo.MessageInfo): ITcpMachine {
        require(sessionManager.assistantWorker.isIdle())
        return TcpIdle.deal(sessionManager, messageInfo)
    }
}
