/*
 * Collects response headers in a map and creates one TcpDataWriter on the first outputStream read,
 * passing it that same map.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelHandlerContext
import java.io.OutputStream
import kd.bos.olap.server.session.IOlapResponse

/**
 * Tcp响应
 */
class TcpOlapResponse(private val ctx: ChannelHandlerContext, private val afterClose: () -> Unit) : IOlapResponse {
	/**
	 * 响应头
	 */
	private val properties = HashMap<String, String>()

	/**
	 * 响应体
	 */
	private var _outputStream: OutputStream? = null

	override fun setProperty(name: String, value: String?) {
		if (value == null) {
			// A null value is stored as an empty string, so the key is still sent as a header.
			properties[name] = ""
		} else {
			properties[name] = value
		}
	}

	override val outputStream: OutputStream get() {
		if (_outputStream == null) {
			// The writer keeps a reference to this map, so headers set after this point are still
			// sent if they are set before its first chunk goes out.
			_outputStream = TcpDataWriter(ctx, properties, afterClose)
		}

		return _outputStream!!
	}
}
