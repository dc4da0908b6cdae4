package kd.bos.olap.logTrace

import javax.websocket.OnClose
import javax.websocket.OnError
import javax.websocket.OnOpen
import javax.websocket.Session
import javax.websocket.server.PathParam
import javax.websocket.server.ServerEndpoint

import kd.bos.olap.server.HttpOlapServer

/**
 * The WebSocket through which a client traces the commands run on one cube; each traced command
 * is sent to it as CommandLog JSON.
 */
@ServerEndpoint("/olapTrace/{cubeName}")
class OlapTraceServer {

    @OnOpen
    fun onOpen(session: Session, @PathParam("cubeName") cubeName: String) {
        HttpOlapServer.current.olapTrace.open(cubeName, session)
    }

    @OnClose
    fun onClose(session: Session, @PathParam("cubeName") cubeName: String) {
        HttpOlapServer.current.olapTrace.close(cubeName, session)
    }

    @OnError
    fun onError(session: Session, @PathParam("cubeName") cubeName: String, error: Throwable) {
        HttpOlapServer.current.olapTrace.close(cubeName, session)
    }
}
