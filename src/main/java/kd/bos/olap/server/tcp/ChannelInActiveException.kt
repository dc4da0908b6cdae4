package kd.bos.olap.server.tcp

import java.io.IOException
import java.net.SocketAddress

/**
 * A write waited for a channel that is no longer active.
 */
class ChannelInActiveException(address: SocketAddress?) : IOException("channel $address is inactive")
