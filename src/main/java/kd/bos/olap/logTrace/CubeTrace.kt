/*
 * Keeps the websocket sessions that trace one cube and sends each CommandLog to them as JSON text.
 * OlapTrace creates one per cube through createCubePlugin and adds sessions to it. massSendMessage
 * and closeSession drop failed or closed sessions, and when none remain the trace closes and
 * removes itself from its owner. The set is copy-on-write, so a send walks a snapshot while other
 * threads add or remove sessions.
 */
package kd.bos.olap.logTrace

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArraySet

import javax.websocket.Session

import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CubeTrace(pluginContext: CubeWorkspacePluginContext, private val owner: OlapTrace) :
    CubeWorkspacePlugin(pluginContext), Closeable {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(CubeTrace::class.java)
    }

    private val sessionSet = CopyOnWriteArraySet<Session>()
    val cubeName= pluginContext.cubeName
    override val key: Any?
        get() = OlapTrace.pluginKey

    fun addSession(session: Session) {
        sessionSet.add(session)
    }

    fun massSendMessage(log: CommandLog) {
        // The list is created only when a send fails, so a broadcast where every send succeeds
        // allocates nothing.
        var errorSessionList: ArrayList<Session>? = null
        for (session in sessionSet) {
            try {
                val message = log.toString()
                if (session.isOpen) {
                    session.basicRemote.sendText(message)
                }
            } catch (ex: Exception) {
                logger.error("session.id=${session.id}", ex)
                if (errorSessionList == null) {
                    errorSessionList = ArrayList()
                }
                errorSessionList.add(session)
            }
        }
        // Failed sessions are closed and removed after the loop, not while the set is being
        // walked.
        errorSessionList?.let {
            for (errorSession in it) {
                if (errorSession.isOpen) {
                    errorSession.close()
                }
                sessionSet.remove(errorSession)
            }
        }
        // Once no session is left, this plugin closes itself and unregisters its cube from the
        // owner, under the owner's lock so that a session being opened meanwhile is not lost.
        synchronized(owner) {
            if (sessionSet.isEmpty()) {
                close()
                owner.removeCube(cubeName)
            }
        }
    }

    fun closeSession(session: Session) {
        session.close()
        sessionSet.remove(session)
        synchronized(owner) {
            if (sessionSet.isEmpty()) {
                close()
                owner.removeCube(cubeName)
            }
        }
    }

    /**
     * This runs once the set is empty, so there it only clears the set.
     */
    override fun close() {
        for (s in sessionSet) {
            s.close()
        }
        sessionSet.clear()
    }
}
