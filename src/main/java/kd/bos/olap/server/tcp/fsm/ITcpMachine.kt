/*
 * Contract for TCP session states: deal handles one message and returns the state to use next.
 */
package kd.bos.olap.server.tcp.fsm

import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.server.tcp.TcpSessionManager

interface ITcpMachine {
    enum class State { IDLE, ReceiveData, Working }

    fun deal(sessionManager: TcpSessionManager, messageInfo: RequestMessageInfo.MessageInfo): ITcpMachine

    val state: State
}
