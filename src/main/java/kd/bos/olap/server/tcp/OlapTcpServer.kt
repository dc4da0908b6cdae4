/*
 * Starts and stops the Netty TCP listener for the OLAP server. start builds a single-thread accept
 * group and a worker group with maxConnectSize threads. A connection limit handler and the
 * workers' executor chooser share one queue of executors. Each accepted channel gets an optional
 * idle check, the connection limit, length-prefixed protobuf decoding and encoding, a shared
 * exception handler and its own OlapRequestHandle. close shuts both groups down and clears them,
 * which lets start run again.
 */
package kd.bos.olap.server.tcp

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.DefaultSelectStrategyFactory
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.handler.codec.protobuf.ProtobufEncoder
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender
import io.netty.util.concurrent.EventExecutor

import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.channels.spi.SelectorProvider
import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olap.server.HttpOlapServer

class OlapTcpServer(private val currentServer: HttpOlapServer, private val port: Int, private val maxConnectSize: Int, private val readerIdleTime: Long)
    : Closeable{

    private var boss: NioEventLoopGroup? = null
    private var work: NioEventLoopGroup? = null

    fun start(){
        // A non-null boss group means the server is already started, so repeated calls do nothing.
        if(boss !== null) return
        try {
            val exceptionHandler = ExceptionHandler()
            boss = NioEventLoopGroup(1)

            val releasedExecutor = ConcurrentLinkedQueue<EventExecutor>()
            val olapConnectionLimitHandle = OlapConnectionLimitHandle(releasedExecutor, maxConnectSize)
            work = NioEventLoopGroup(
                maxConnectSize, null,
                OlapEventExecutorChooserFactory(releasedExecutor),
                SelectorProvider.provider(), DefaultSelectStrategyFactory.INSTANCE
            )
            val bootStrap = ServerBootstrap()
            bootStrap.group(boss, work)
                    .channel(NioServerSocketChannel::class.java)
                    .localAddress(InetSocketAddress(port))
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(object : ChannelInitializer<SocketChannel>() {
                        override fun initChannel(ch: SocketChannel?) {
                            requireNotNull(ch)
                            // A readerIdleTime of -1 or less leaves the idle check out of the
                            // pipeline.
                            if(readerIdleTime > -1){
                                ch.pipeline().addLast("idleHandler", ServerIdleCheckHandler(readerIdleTime))
                            }
                            //首先,设置最大连接数,在建立连接的时候拦截
                            ch.pipeline().addLast(olapConnectionLimitHandle)
                            //设置可以向Client端发送和接收Protobuf协议的数据编码/解码器 。
                            ch.pipeline().addLast(ProtobufVarint32FrameDecoder())
                            // Inbound order matters: the varint32 frame decoder first cuts the
                            // byte stream into whole messages, which the protobuf decoder then
                            // parses.
                            ch.pipeline().addLast(ProtobufDecoder(RequestMessageInfo.MessageInfo.getDefaultInstance()))
                            ch.pipeline().addLast(ProtobufVarint32LengthFieldPrepender())
                            // Outbound handlers run from the tail back, so the encoder serializes
                            // a message before the prepender adds its varint32 length.
                            ch.pipeline().addLast(ProtobufEncoder())
                            //处理网络IO异常
                            ch.pipeline().addLast(exceptionHandler)
                            // Each channel gets a new request handler because it holds that
                            // connection's session. The limit and exception handlers are single
                            // instances added to every pipeline, which Netty accepts only for
                            // handlers marked sharable.
                            ch.pipeline().addLast(OlapRequestHandle(currentServer))
                        }
                    })

            //绑定端口，启动应用
            val future = bootStrap.bind().sync()
            future.channel().closeFuture()
        }
        catch (ex: Throwable) {
            // Bind or setup failures are printed and rethrown to the caller; the groups are shut
            // down so start can be tried again.
            ex.printStackTrace()
            close()
            throw ex
        }
    }

    override fun close() {
        boss?.shutdownGracefully()?.sync()
        work?.shutdownGracefully()?.sync()
        boss = null
        work = null
    }
}
