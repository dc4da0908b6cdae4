/*
 * Handles every message of one connection. AUTOCOMMIT messages change the session's autocommit
 * mode and are answered with an end marker. All other messages go to the current state machine,
 * and the state it returns replaces the current one. If handling fails, a machine in
 * TcpReceiveData gets a built EOF message before the exception is rethrown. Closing resets state
 * the same way, rolls back the transaction on the assistant worker and always logs the session
 * out.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelHandlerContext
import java.io.Closeable
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapSession
import kd.bos.olap.server.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.server.tcp.RequestMessageInfo.Type
import kd.bos.olap.server.tcp.fsm.ITcpMachine
import kd.bos.olap.server.tcp.fsm.TcpIdle
import kd.bos.olap.server.tcp.fsm.TcpReceiveData
import kd.bos.olap.tools.Res

class TcpSessionManager(val currentServer: HttpOlapServer, val session: OlapSession, val ctx: ChannelHandlerContext) : Closeable {
	/*
	* 当前状态机
	 */
	private var _machine: ITcpMachine = TcpIdle

	/**
	 * 辅助线程
	 */
	val assistantWorker = AssistantWorker2()

	/**
	 * 处理tcp message
	 */
	fun dealMessage(msg: MessageInfo) {
		when (msg.type) {
			Type.AUTOCOMMIT -> dealAutoCommit(msg)
			else -> dealCommand(msg)
		}
	}

	/**
	 * 处理自动提交
	 */
	private fun dealAutoCommit(msg: MessageInfo) {
		// Autocommit cannot be changed while a transaction is open.
		if (session.transactionHandler.isInTransaction()) {
			throw Res.getRuntimeException(Res.tcpSessionManagerException_1)
		}
		session.autoCommit = msg.autoCommit.isAutoCommit
		with(OlapRequestHandle) { ctx.writeEOF() }
	}

	/**
	 * 处理命令
	 */
	private fun dealCommand(msg: MessageInfo) {
		try {
			_machine = _machine.deal(this, msg)
		} catch (e: Throwable) {
			resetState()
			throw e
		}
	}

	/**
	 * 是否取消session
	 */
	fun isCancel(): Boolean {
		return session.isCancel()
	}

	/**
	 * 对执行请求进行取消
	 */
	fun cancel() {
		session.currentCommand?.cancelToken?.cancel()

		// The session is closed before the channel itself is closed.
		close()
		ctx.channel().close()
	}

	/**
	 * 重置状态
	 */
	private fun resetState() {
		// A local copy lets the smart cast to TcpReceiveData work on the mutable field.
		val tempMachine = _machine
		if (tempMachine is TcpReceiveData) {
			val info = RequestMessageInfo.MessageInfo.newBuilder().setType(RequestMessageInfo.Type.EOF).build()
			// The state returned here is discarded, so _machine keeps its current value.
			tempMachine.deal(this, info)
		}
	}

	/**
	 * 关闭tcp会话管理
	 */
	override fun close() {
		try {
			resetState()
			// Queued work is waited for first, so the rollback runs after it.
			assistantWorker.join()
			assistantWorker.work({
				session.transactionHandler.rollback()
				it()
			}, { _, _ -> })
			assistantWorker.close()
		} finally {
			// Logout runs even when the reset, rollback or worker shutdown throws.
			session.logout()
		}
	}
}
