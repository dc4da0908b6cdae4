package kd.bos.olap.server.tcp.fsm

import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olap.server.session.OlapRequest
import kd.bos.olap.server.session.TcpCommandAdapter
import kd.bos.olap.server.tcp.OlapRequestHandle
import kd.bos.olap.server.tcp.OneToOneInputStream
import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.server.tcp.TcpOlapRequest
import kd.bos.olap.server.tcp.TcpOlapResponse
import kd.bos.olap.server.tcp.TcpSessionManager

/**
 * Waits for a COMMAND message. Its extProperties play the HTTP headers: "route" picks the command
 * (a /httpolap route, or "commit" / "rollback" of the open transaction) and "command" holds the
 * command JSON. The body follows as DATA messages ended by EOF; the reply is DATA messages then
 * EOF, or ERROR.
 */
object TcpIdle : ITcpMachine {
    override val state = ITcpMachine.State.IDLE

    override fun deal(sessionManager: TcpSessionManager, messageInfo: RequestMessageInfo.MessageInfo): ITcpMachine {
        require(messageInfo.type == RequestMessageInfo.Type.COMMAND) { "unexpected message ${messageInfo.type}" }
        val stream = OneToOneInputStream()
        val request = TcpOlapRequest(messageInfo.extPropertiesList, stream)
        val session = sessionManager.session
        val ctx = sessionManager.ctx
        // The command runs on the assistant thread, which reads the body while DATA messages
        // arrive. The worker is ended before the closing EOF goes out, so the client's next
        // message finds it idle.
        sessionManager.assistantWorker.work({ end ->
            val response = TcpOlapResponse(ctx, end)
            var result = AbstractCommandExecutor.rtnValue
            when (request.getProperty("route")) {
                "commit" -> session.transactionHandler.commit()
                "rollback" -> session.transactionHandler.rollback()
                else -> TcpCommandAdapter().getCommandExecutor(OlapRequest(sessionManager.currentServer, session, request, response))
                        .forEach { result = it.execute() }
            }
            response.outputStream.apply { write(result.toByteArray()) }.close()
        }, { ex, end ->
            // Nothing reads the body any more; the writer stops waiting for room.
            stream.cancel(ex)
            end()
            with(OlapRequestHandle) { ctx.writeError(ex) }
        })
        return TcpReceiveData(stream)
    }
}
