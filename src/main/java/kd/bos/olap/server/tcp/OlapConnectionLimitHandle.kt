package kd.bos.olap.server.tcp

import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.util.concurrent.EventExecutor
import io.netty.util.concurrent.FastThreadLocal
import java.util.Queue
import java.util.concurrent.atomic.AtomicInteger

@ChannelHandler.Sharable
class OlapConnectionLimitHandle(private val releasedExecutor: Queue<EventExecutor>,
                                private val maxConnectSize: Int) : ChannelDuplexHandler() {

    private val connectNum = AtomicInteger()

    private companion object{
        // Holds the context of the one channel registered on each event loop thread.
        private val currentThreadCTX = FastThreadLocal<ChannelHandlerContext>()
    }

    override fun channelRegistered(ctx: ChannelHandlerContext?) {
        super.channelRegistered(ctx)

        // Once the count reaches maxConnectSize, further registrations are rejected by throwing.
        // The error reply goes out first, and the rejected channel is closed right after it.
        if (connectNum.get() == maxConnectSize) {
            ctx?.executor()?.execute { ctx.close() }
            throw Exception("connect reject!")
        }

        // An event loop thread serves at most one channel; a second registration on the same
        // thread throws and is closed the same way.
        if (currentThreadCTX.get() !== null) {
            ctx?.executor()?.execute { ctx.close() }
            throw Exception("Server Error!")
        }

        currentThreadCTX.set(ctx)
        connectNum.incrementAndGet()
    }

    override fun channelUnregistered(ctx: ChannelHandlerContext?) {
        super.channelUnregistered(ctx)

        // Only channels that were counted release here; their executor returns to the queue so the
        // chooser reuses it.
        if (currentThreadCTX.get() === ctx) {
            currentThreadCTX.set(null)
            releasedExecutor.add(ctx?.executor())
            connectNum.decrementAndGet()
        }
    }
}
