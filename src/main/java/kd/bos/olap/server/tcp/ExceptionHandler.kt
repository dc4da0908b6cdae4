/*
 * A sharable Netty duplex handler that logs failures with the message netty. Outbound connect and
 * write promises get a listener that logs the cause and closes the channel if the operation fails.
 * Inbound exceptions are logged and then reported to the peer through OlapRequestHandle's
 * writeError; a failure while sending that report is only logged.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.net.SocketAddress
import org.glassfish.jersey.filter.LoggingFilter
import org.slf4j.LoggerFactory

@ChannelHandler.Sharable
class ExceptionHandler : ChannelDuplexHandler() {
    override fun connect(ctx: ChannelHandlerContext, remoteAddress: SocketAddress, localAddress: SocketAddress, promise: ChannelPromise) {
        ctx.connect(remoteAddress, localAddress, createFailureChannelPromise(ctx, promise))
    }

    override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
        ctx.write(msg, createFailureChannelPromise(ctx, promise))
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        logger.error(NETTY_FIELD, cause)

        try{
            with(OlapRequestHandle) { ctx.writeError(cause) }
        }catch(ex: Throwable){
            logger.error(NETTY_FIELD, ex)
        }
    }

    private fun createFailureChannelPromise(ctx: ChannelHandlerContext, base: ChannelPromise): ChannelPromise {
        return base.addListener(ChannelFutureListener { future -> if (!future.isSuccess) {
            logger.error(NETTY_FIELD, future.cause())

            ctx.close()
        } })
    }

    companion object {
        /**
         * Looked up by the Jersey LoggingFilter class name, so these messages follow that logger's
         * configuration.
         */
        internal val logger = LoggerFactory.getLogger(LoggingFilter::class.java.name)

        const val NETTY_FIELD = "netty"
    }
}
