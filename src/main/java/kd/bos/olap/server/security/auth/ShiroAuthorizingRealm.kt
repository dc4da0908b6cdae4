/*
 * Authenticates and authorizes requests that carry an OlapAuthToken, using the current server's
 * OlapSecurityManager and the auth manager's public key. Authentication parses the token and
 * checks its signature against the stored password. Authorization reads the user's comma-separated
 * roles and the permissions of those roles. Both steps reach the server through
 * HttpOlapServer.current, so a current server must exist when they run.
 */
package kd.bos.olap.server.security.auth

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.security.authc.IAuthenticationInfo
import kd.bos.security.authc.IAuthenticationToken
import kd.bos.security.authc.SimpleAuthenticationInfo
import kd.bos.security.authz.IAuthorizationInfo
import kd.bos.security.authz.SimpleAuthorizationInfo
import kd.bos.security.exceptions.IncorrectCredentialsException
import kd.bos.security.realm.AuthorizingRealm
import kd.bos.security.subject.principal.IPrincipalCollection

class ShiroAuthorizingRealm : AuthorizingRealm() {

    /**
     * Only OlapAuthToken is accepted, which is what lets the cast in doGetAuthenticationInfo
     * succeed.
     */
    override fun supports(token: IAuthenticationToken): Boolean {
        return token is OlapAuthToken
    }

    /**
     * 身份认证：解析token、校验签名然后返回认证数据
     * 由于使用token,这里的token其实是Jwt实现的JsonWebToken
     */
    override fun doGetAuthenticationInfo(token: IAuthenticationToken): IAuthenticationInfo {
        val olapAuthToken = token as OlapAuthToken
        val securityManager: OlapSecurityManager = HttpOlapServer.current.securityManager
        // Until an admin password has been set, every authentication is refused.
        if (!securityManager.adminHasSetPassword) {
            throw Res.getRuntimeException(Res.shiroHelperException_2)
        }

        // 返回认证信息
        val olapUserInfo = TokenBuilder.parser(
            olapAuthToken.toString(),
            HttpOlapServer.current.authSecurityManager.jwtPublicKey
        )
        val shiroPassword: String? = securityManager.getPasswordByUserName(olapUserInfo.name)
        if (shiroPassword != null) {
            // The token holds echo, signKey and signature but no password. The stored password is
            // hashed with echo, and that result must give the token's signature under signKey. An
            // unknown user has no password and gets IncorrectCredentialsException.
            val encryptPwd = OlapAuthSecurityManager.hash(olapUserInfo.echo, shiroPassword)
            OlapAuthSecurityManager.check(olapUserInfo.signKey, encryptPwd, olapUserInfo.signature)
        } else {
            throw IncorrectCredentialsException("token is invalid")
        }
        return SimpleAuthenticationInfo(olapAuthToken.getPrincipal(), olapAuthToken.getCredentials(), getName())
    }

    /**
     * 权限认证
     */
    protected override fun doGetAuthorizationInfo(principals: IPrincipalCollection): IAuthorizationInfo {
        val securityManager: OlapSecurityManager = HttpOlapServer.current.securityManager
        // The principals' string form is parsed as a token, so it must start with the
        // six-character prefix that parser strips.
        val olapUserInfo = TokenBuilder.parser(
            principals.toString(),
            HttpOlapServer.current.authSecurityManager.jwtPublicKey
        )

        // 赋予角色和权限
        val roles = securityManager.getRolesByUserName(olapUserInfo.name)
            ?: throw RuntimeException()
        if (roles.isEmpty()) {
            throw RuntimeException()
        }

        // A value such as "admin,viewer" becomes ["admin", "viewer"]; nothing is trimmed, so
        // spaces stay part of the role names.
        val roleArray = roles.split(",").toTypedArray()
        val permissions = securityManager.getPermissionsByRoles(roleArray)
        return SimpleAuthorizationInfo().apply {
            addRoles(roles.split(","))
            if (permissions.isNotEmpty()) {
                addStringPermissions(permissions)
            }
        }
    }
}
