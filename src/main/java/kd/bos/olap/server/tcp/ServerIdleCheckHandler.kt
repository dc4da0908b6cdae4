package kd.bos.olap.server.tcp

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.timeout.IdleState
import io.netty.handler.timeout.IdleStateEvent
import io.netty.handler.timeout.IdleStateHandler
import java.util.concurrent.TimeUnit

/**
 * Closes a connection that has received nothing, not even a HEARTBEAT, for readerIdleTime seconds.
 */
class ServerIdleCheckHandler(readerIdleTime: Long) : IdleStateHandler(readerIdleTime, 0, 0, TimeUnit.SECONDS) {
    override fun channelIdle(ctx: ChannelHandlerContext, evt: IdleStateEvent) {
        if (evt.state() == IdleState.READER_IDLE) {
            ctx.close()
        }
    }
}
