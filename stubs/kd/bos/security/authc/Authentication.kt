// Stand-in for the security framework: authentication tokens and the result of an authentication.
package kd.bos.security.authc

import kd.bos.security.subject.principal.IPrincipalCollection
import kd.bos.security.subject.principal.SimplePrincipalCollection

interface IAuthenticationToken {
    fun getPrincipal(): Any
    fun getCredentials(): Any
}

class UsernamePasswordToken(private val username: String, private val password: String) : IAuthenticationToken {
    override fun getPrincipal(): Any = username
    override fun getCredentials(): Any = password
}

interface IAuthenticationInfo {
    fun getPrincipals(): IPrincipalCollection
    fun getCredentials(): Any
}

class SimpleAuthenticationInfo(principal: Any, private val credentials: Any, val realmName: String) : IAuthenticationInfo {
    private val principals = SimplePrincipalCollection(principal)
    override fun getPrincipals(): IPrincipalCollection = principals
    override fun getCredentials(): Any = credentials
}
