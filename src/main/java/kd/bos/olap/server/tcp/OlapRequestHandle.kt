/*
 * Handles the decoded protobuf messages of one TCP connection and keeps that connection's session
 * state. An authorization message logs in a new OlapSession, replies with an EOF message carrying
 * the server version, and only then installs a TcpSessionManager. Every later message other than a
 * heartbeat is passed to that manager, so it must follow a successful authorization. Errors are
 * sent back as ERROR messages whose text is the exception as JSON. The session is closed when the
 * channel goes inactive or a CancellationException arrives.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

import java.util.concurrent.CancellationException

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapSession
import kd.bos.olap.server.session.SessionInfo
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.dataSources.ExceptionInfo

class OlapRequestHandle(private val currentServer: HttpOlapServer): SimpleChannelInboundHandler<RequestMessageInfo.MessageInfo>() {
    private var _sessionManager: TcpSessionManager? = null
    override fun channelRead0(ctx: ChannelHandlerContext, msg: RequestMessageInfo.MessageInfo) {
        // A message that is neither a heartbeat nor an authorization, arriving before any login,
        // throws here; Netty routes that to exceptionCaught, which sends an ERROR reply.
        when(msg.type){
            RequestMessageInfo.Type.HEARTBEAT -> dealHeartbeat()
            RequestMessageInfo.Type.AUTHORIZATION -> this.buildSession(ctx, msg)
            else -> (_sessionManager ?: throw Res.getRuntimeException(Res.olapRequestHandleException_1, msg.type)).dealMessage(msg)
        }
    }

    private fun dealHeartbeat(){
        // Heartbeats tear down a session manager that reports cancellation; otherwise they do
        // nothing.
        if(_sessionManager?.isCancel() == true){
            _sessionManager?.cancel()
            _sessionManager = null
        }
    }

    private fun buildSession(ctx: ChannelHandlerContext, msg: RequestMessageInfo.MessageInfo){
        // A second authorization replaces the session: the old one ends before the new login.
        _sessionManager?.close()
        _sessionManager = null
        val sessionInfo = msg.authorization.run { SessionInfo.create(acceptLanguage, clientVersion, aut, acceptEncoding, extPropertiesList) }
        val session = OlapSession(currentServer, true).apply { login(sessionInfo) }
        val serverVersion = (Version.currentVersion ?: throw Res.getRuntimeException(Res.olapRequestHandleException_2)).stringValue
        // The reply is sent before the manager exists. If login or the version lookup throws, no
        // manager is installed and later requests are rejected.
        ctx.writeEOF(listOf("serverVersion" to serverVersion))
        _sessionManager = TcpSessionManager(currentServer, session, ctx)
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        ctx.writeError(cause)
        // Other errors only produce the ERROR reply and leave both the session and the connection
        // open.
        if(cause is CancellationException){
            _sessionManager?.close()
            _sessionManager = null
            ctx.channel().close()
        }
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        _sessionManager?.close()
        _sessionManager = null
    }

    companion object{
        fun ChannelHandlerContext.writeEOF(properties: List<Pair<String, String>>? = null): ChannelFuture {
            val builder = RequestMessageInfo.MessageInfo.newBuilder().also { it.type = RequestMessageInfo.Type.EOF }
            // A null or empty list gives an EOF message with no properties.
            properties?.takeIf { it.isNotEmpty() }?.forEach { (k, v) ->
                builder.addExtProperties(RequestMessageInfo.Property.newBuilder().also { it.key = k; it.value = v })
            }
            return safeWriteAndFlush(builder.build())
        }

        fun ChannelHandlerContext.writeError(ex: Throwable): ChannelFuture {
            val msg = RequestMessageInfo.MessageInfo.newBuilder().also { it.type= RequestMessageInfo.Type.ERROR }
            msg.error = RequestMessageInfo.Error.newBuilder().also { it.message = getExceptionString(ex) }.build()
            return safeWriteAndFlush(msg.build())
        }

        private fun getExceptionString(e: Throwable): String{
            return ExceptionInfo(e).run { JsonHelper.mapper.writeValueAsString(this) }
        }
    }
}
