// Stand-in for the security framework: a subject (user) whose roles and permissions come from the realm.
package kd.bos.security.subject

import kd.bos.security.authc.IAuthenticationToken
import kd.bos.security.mgt.DefaultSecurityManager
import kd.bos.security.subject.principal.IPrincipalCollection

interface ISubject {
    val isAuthenticated: Boolean
    val principals: IPrincipalCollection?
    fun login(token: IAuthenticationToken)
    fun logout()
    fun hasRole(role: String): Boolean
    fun isPermitted(permission: String): Boolean
}

class Subject(private val securityManager: DefaultSecurityManager, principals: IPrincipalCollection? = null) : ISubject {
    override var principals: IPrincipalCollection? = principals
        private set
    override val isAuthenticated: Boolean
        get() = principals != null

    override fun login(token: IAuthenticationToken) {
        principals = securityManager.login(this, token).principals
    }

    override fun logout() {
        principals = null
    }

    override fun hasRole(role: String): Boolean = principals?.let { securityManager.realm.hasRole(it, role) } ?: false

    override fun isPermitted(permission: String): Boolean =
        principals?.let { securityManager.realm.isPermitted(it, permission) } ?: false
}
