package kd.bos.olap.server.tcp

import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext

/**
 * Masks off sign extension, e.g. byte -1 (0xFF) gives 255 instead of -1.
 */
fun Byte.toIntNoNegative(): Int{
    return this.toInt() and 0x00FF
}

fun Byte.toLongNoNegative(): Long{
    return this.toLong() and 0x00FFL
}

fun <T> ChannelHandlerContext.safeWrite(message: T): ChannelFuture{
    return writeCore(message) { write(message) }
}

fun <T> ChannelHandlerContext.safeWriteAndFlush(message: T): ChannelFuture{
    return writeCore(message) { writeAndFlush(message) }
}

fun <T, R> ChannelHandlerContext.writeCore(message: T,
                    writeFunc: ChannelHandlerContext.(T) -> R): R {
    val channel = this.channel()

    // Blocks the calling thread, polling every 10 ms until the channel is writable; throws once it
    // is no longer active. The event loop itself never waits, as only it can flush the channel.
    while(!channel.isWritable && !this.executor().inEventLoop()){
        if(!channel.isActive){
            val address = channel.remoteAddress()

            throw ChannelInActiveException(address)
        } else {
            Thread.sleep(10)
        }
    }

    return this.writeFunc(message)
}
