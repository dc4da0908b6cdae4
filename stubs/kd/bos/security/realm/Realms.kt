// Stand-in for the security framework: realms that authenticate tokens and answer role and permission checks.
package kd.bos.security.realm

import kd.bos.security.authc.IAuthenticationInfo
import kd.bos.security.authc.IAuthenticationToken
import kd.bos.security.authc.SimpleAuthenticationInfo
import kd.bos.security.authc.UsernamePasswordToken
import kd.bos.security.authz.IAuthorizationInfo
import kd.bos.security.authz.SimpleAuthorizationInfo
import kd.bos.security.config.Ini
import kd.bos.security.exceptions.IncorrectCredentialsException
import kd.bos.security.exceptions.UnknownAccountException
import kd.bos.security.subject.principal.IPrincipalCollection

abstract class AuthorizingRealm {
    open fun supports(token: IAuthenticationToken): Boolean = token is UsernamePasswordToken

    protected abstract fun doGetAuthenticationInfo(token: IAuthenticationToken): IAuthenticationInfo

    protected abstract fun doGetAuthorizationInfo(principals: IPrincipalCollection): IAuthorizationInfo

    fun getName(): String = javaClass.name

    /** The token's credentials must equal the stored ones exactly. */
    fun authenticate(token: IAuthenticationToken): IAuthenticationInfo {
        val info = doGetAuthenticationInfo(token)
        if (token.getCredentials() != info.getCredentials()) {
            throw IncorrectCredentialsException("incorrect credentials for ${token.getPrincipal()}")
        }
        return info
    }

    fun hasRole(principals: IPrincipalCollection, role: String): Boolean =
        role in doGetAuthorizationInfo(principals).roles

    fun isPermitted(principals: IPrincipalCollection, permission: String): Boolean =
        doGetAuthorizationInfo(principals).stringPermissions.any { implies(it, permission) }

    /**
     * Wildcard permissions "domain:action", case ignored: "*" in a part matches anything, and a
     * shorter grant implies longer requests ("cube" implies "cube:query").
     */
    private fun implies(granted: String, requested: String): Boolean {
        val grantedParts = granted.trim().lowercase().split(":")
        val requestedParts = requested.trim().lowercase().split(":")
        return grantedParts.withIndex().all { (i, part) -> part == "*" || (i < requestedParts.size && part == requestedParts[i]) }
    }
}

/**
 * Users from the section "users" ("name = password,role1,role2") and the permissions of each role
 * from "roles" ("role = perm1,perm2").
 */
class IniRealm(private val ini: Ini) : AuthorizingRealm() {
    private fun userRow(name: String): List<String> =
        ini.getSection("users")[name]?.split(",")?.map { it.trim() } ?: throw UnknownAccountException("unknown account $name")

    override fun doGetAuthenticationInfo(token: IAuthenticationToken): IAuthenticationInfo {
        val name = token.getPrincipal().toString()
        return SimpleAuthenticationInfo(name, userRow(name)[0], getName())
    }

    override fun doGetAuthorizationInfo(principals: IPrincipalCollection): IAuthorizationInfo {
        val roles = userRow(principals.primaryPrincipal.toString()).drop(1)
        val roleSection = ini.getSection("roles")
        return SimpleAuthorizationInfo().apply {
            addRoles(roles)
            addStringPermissions(roles.flatMap { role -> roleSection[role]?.split(",")?.map { it.trim() } ?: emptyList() })
        }
    }
}
