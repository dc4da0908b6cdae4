/*
 * Buffers bytes written to this OutputStream into one reusable array of chunkLen bytes and sends
 * each full chunk to the Netty channel as a DATA message. Before the first chunk goes out, the
 * property map, if non-empty, is sent once as a separate DATA message with those entries as ext
 * properties. close sends any buffered bytes, runs the afterClose callback and then writes an end
 * marker through OlapRequestHandle; calls after the first close do nothing.
 */
package kd.bos.olap.server.tcp

import com.google.protobuf.ByteString
import io.netty.channel.ChannelHandlerContext
import java.io.OutputStream
import kd.bos.olap.server.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.server.tcp.RequestMessageInfo.Property
import kd.bos.olap.server.tcp.RequestMessageInfo.Type

/**
 * 基于Tcp实现的DataWriter
 */
class TcpDataWriter(private val ctx: ChannelHandlerContext, private val properties: HashMap<String, String>, private val afterClose: () -> Unit,
					private val chunkLen: Int = 256 * 1024) : OutputStream() {
	/**
	 * 缓存数据
	 */
	private var _current: ByteArray? = null

	/**
	 * 缓存中下一个可写入位置的下标
	 */
	private var _index = 0

	/**
	 * 标记关闭Writer
	 */
	private var _isClose = false

	/**
	 * 是否发送头数据
	 */
	private var _hasWriteProperty = false

	/**
	 * 输出一个字节
	 */
	override fun write(b: Int) {
		if (_current == null) {
			_current = ByteArray(chunkLen)
			_index = 0
		}

		// A full buffer is sent before the new byte is stored, so with chunkLen 4 the fifth byte
		// first sends bytes 0..3 and then lands at index 0 of the same array.
		if (_index == chunkLen) {
			safeWrite()
			_index = 0
		}

		_current!![_index++] = b.toByte()
	}

	/**
	 * 将缓存的数据全部发送
	 */
	override fun flush() {
		// Nothing is sent when the buffer is empty, so a flush with no pending bytes produces no
		// message and does not send the properties either.
		if (_index != 0) {
			safeWrite()
			_index = 0
		}
	}

	/**
	 * 关闭Writer, 发送剩余数据并写入结束标记
	 */
	override fun close() {
		if (!_isClose) {
			super.close()
			flush()
			afterClose()
			with(OlapRequestHandle) { ctx.writeEOF() }
			_isClose = true
		}
	}

	/**
	 * 将缓存的数据发送
	 */
	@Suppress("NAME_SHADOWING")
	private fun safeWrite() {
		// The properties go out only on the first send; later changes to the map are not sent.
		if (!_hasWriteProperty) {
			if (properties.isNotEmpty()) {
				var builder: RequestMessageInfo.MessageInfo.Builder = MessageInfo.newBuilder()
				builder.type = Type.DATA
				properties.forEach { (k, v) ->
					builder = builder.addExtProperties(Property.newBuilder().setKey(k).setValue(v))
				}

				val data = builder.build()
				ctx.safeWriteAndFlush(data)
			}

			_hasWriteProperty = true
		}

		var builder: RequestMessageInfo.MessageInfo.Builder = MessageInfo.newBuilder()
		builder.type = Type.DATA
		val dataBuilder = RequestMessageInfo.Data.newBuilder()
		// Only the first _index bytes are copied, because a partly filled last chunk still holds
		// older bytes past that point.
		dataBuilder.bytes = ByteString.copyFrom(_current!!, 0, _index)
		builder.data = dataBuilder.build()

		val data = builder.build()
		ctx.safeWriteAndFlush(data)
	}
}
