/*
 * Collects a request's payload into a stream while the session is in the receive state. A DATA
 * message appends its bytes and keeps this state. EOF closes input and moves to TcpWorking. Any
 * other message type cancels the stream with an error and returns the session to TcpIdle.
 */
package kd.bos.olap.server.tcp.fsm

import kd.bos.olap.server.tcp.AssistantWorker2
import kd.bos.olap.server.tcp.OneToOneInputStream
import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.server.tcp.TcpSessionManager
import kd.bos.olap.tools.Res

/**
 * One instance is made per received request, because it holds that request's stream; the other
 * states are used as shared objects.
 */
class TcpReceiveData(private val stream: OneToOneInputStream) : ITcpMachine {
    override val state = ITcpMachine.State.ReceiveData
    override fun deal(sessionManager: TcpSessionManager, messageInfo: RequestMessageInfo.MessageInfo): ITcpMachine {
        val messageType = messageInfo.type
        if (messageType != RequestMessageInfo.Type.DATA && messageType != RequestMessageInfo.Type.EOF) {
            stream.cancel(Res.getRuntimeException(Res.tcpReceiveDataException_1, messageType))
            return TcpIdle
        }
        val assistantWorker: AssistantWorker2 = sessionManager.assistantWorker
        if (assistantWorker.isIdle()) {
            when (messageType) {
                RequestMessageInfo.Type.DATA, RequestMessageInfo.Type.EOF -> {
                }
                else -> return TcpIdle.deal(sessionManager, messageInfo)
            }
        }
        return when (messageType) {
            RequestMessageInfo.Type.EOF -> {
                // endPut runs before the switch to TcpWorking, so the stream is marked complete
                // before any later message is handled.
                stream.endPut()
                TcpWorking
            }
            RequestMessageInfo.Type.DATA -> {
                stream.put(messageInfo.data.bytes)
                this
            }
            else -> throw RuntimeException()
        }

    }
}
