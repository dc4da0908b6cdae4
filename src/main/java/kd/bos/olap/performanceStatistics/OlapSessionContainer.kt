package kd.bos.olap.performanceStatistics

import java.util.concurrent.CopyOnWriteArrayList

import kd.bos.olap.server.session.IOlapSession
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

/**
 * Keeps the logged-in client sessions, so they can be listed and cancelled. A session is
 * registered at login and removed at logout, on the thread that serves it.
 */
class OlapSessionContainer(context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {

    private val sessions = CopyOnWriteArrayList<IOlapSession>()

    private val threadSession = ThreadLocal<IOlapSession>()

    /**
     * A snapshot; later logins and logouts do not change it.
     */
    val currentSessions: List<IOlapSession> get() = sessions.toList()

    fun setCurrentSession(session: IOlapSession) {
        threadSession.set(session)
        sessions.add(session)
    }

    fun end() {
        threadSession.get()?.let { sessions.remove(it) }
        threadSession.remove()
    }

    /**
     * An id that matches no session, such as -1, cancels nothing.
     */
    fun cancel(sessionId: Long) {
        sessions.firstOrNull { it.id == sessionId }?.let { cancel(it) }
    }

    fun cancelAll() {
        sessions.forEach { cancel(it) }
    }

    private fun cancel(session: IOlapSession) {
        session.cancel()
        session.currentCommand?.cancelToken?.cancel()
    }
}
