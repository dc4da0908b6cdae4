// Stand-in for the engine library: the per-command session, the server context flags, the logger interface and the node.
package kd.bos.olapServer2.server

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.transactions.OlapTransaction

/** What a command works on: the cube, the sandbox copy of it if any, and the open transaction if any. */
class OlapSession @JvmOverloads constructor(
    val cubeName: String,
    val sandBoxIdentity: String? = null,
    val transaction: OlapTransaction? = null
) {
    companion object {
        @JvmStatic
        fun getCurrentLocale(): Locale = OlapContext.tryGetContext(Locale::class.java) ?: Locale.getDefault()
    }
}

/** Pushed onto OlapContext around metadata changes; only a master rebuilds its caches. */
class OlapServerContext {
    var isCacheRebuild: Boolean = false
}

interface IOlapLogger {
    fun info(info: String)
    fun info(template: String, arg0: Any?)
    fun info(template: String, arg0: Any?, arg1: Any?)
    fun info(template: String, vararg args: Any)
    fun warn(warn: String)
    fun warn(template: String, arg0: Any?)
    fun warn(template: String, arg0: Any?, arg1: Any?)
    fun warn(template: String, vararg args: Any)
    fun error(error: String)
    fun error(template: String, arg0: Any?)
    fun error(template: String, arg0: Any?, arg1: Any?)
    fun error(template: String, vararg args: Any)
    fun reportAndError(reportId: String, cubeName: String?, reportMessage: String, t: Throwable)
}

/** This node; its LSN counts the commits of the whole server. */
class ReplicationNode internal constructor(lsn: Long) {
    private val counter = AtomicLong(lsn)

    val lsn: Long get() = counter.get()

    internal fun nextLsn(): Long = counter.incrementAndGet()
}

/** A running engine task of a cube, as cancelSingleTask names it. */
class CubeTaskInfo(val partitionId: Int, val taskId: Long)
