/*
 * Holds one client's session against an HttpOlapServer. login authenticates the user, pushes
 * locale, client version, encoding and any extra properties onto OlapContext, and registers this
 * session as current. assertAction then checks permissions against that user. logout clears the
 * context, logs the user out and ends the container's current session. Cancellation only sets a
 * flag, which is read back through isCancel.
 */
package kd.bos.olap.server.session

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.storages.plugins.CommandExtendContext
import kd.bos.security.exceptions.UnauthorizedException
import kd.bos.security.subject.ISubject
import kd.bos.security.utils.SecurityUtils

class OlapSession(private val currentServer: HttpOlapServer,
                  override var autoCommit: Boolean
                  ): IOlapSession {

    override var sandBoxIdentity: String? =null

    companion object {
        private val sessionIdIncrementer = AtomicLong(0)
    }

    /**
     * Ids come from one counter shared by every session in the process, so the first session
     * created gets 1.
     */
    override val id: Long = sessionIdIncrementer.incrementAndGet()

    override var currentCommand: AbstractCommandExecutor? = null

    override val transactionHandler: TransactionHandler = TransactionHandler(currentServer.rollbackLog)

    private var _currentUser: ISubject? = null
    /**
     * Volatile so that a cancel set on one thread is seen by isCancel on another.
     */
    @Volatile
    private var _isCancel: Boolean = false

    fun isCancel(): Boolean {
        return _isCancel
    }

    override fun login(sessionInfo:SessionInfo) {
        // A session logs in only once; a second call fails with IllegalArgumentException before
        // anything is pushed.
        require(_currentUser == null) { "repeated login" }
        val authorization = sessionInfo.authorization
        // Basic-protocol authorization is checked by the server's security manager; otherwise the
        // subject from SecurityUtils is used as is.
        _currentUser = if (OlapSecurityManager.isBasicProtocol(authorization)) {
            currentServer.securityManager.loginByAuthorization(authorization)
        } else {
            SecurityUtils.getSubject()
        }


        OlapContext.push(sessionInfo.acceptLanguage)
        OlapContext.push(sessionInfo.clientVersion)
        OlapContext.push(sessionInfo.acceptEncoding)
        if(sessionInfo.extProperties!=null && sessionInfo.extProperties.isNotEmpty()){
            OlapContext.push(CommandExtendContext(sessionInfo.extProperties))
        }
        currentServer.sessionContainer.setCurrentSession(this)
    }

    override fun logout() {
        OlapContext.clear()
        _currentUser?.logout()
        currentServer.sessionContainer.end()
    }

    override fun assertAction(action: String) {
        // Throws when login never ran, so there is no user, or when the user lacks the permission.
        if (_currentUser == null || !_currentUser!!.isPermitted(action)) {
            throw UnauthorizedException(Res.httpOlapSessionException_1)
        }
    }

    override fun cancel() {
        _isCancel = true
    }

    override fun close() {

    }
}
