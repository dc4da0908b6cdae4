/*
 * Builds the text of audit lines for user actions and writes them to the logger named userLog.
 * buildPreMessage composes a prefix from the request path, remote address and acting user. Callers
 * pass that prefix to success, which logs it at info level followed by " success". They can
 * instead pass it to failed, which logs it at error level together with a reason.
 */
package kd.bos.olap.server.security.log

import javax.servlet.http.HttpServletRequest

import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.TokenBuilder
import kd.bos.olapServer2.common.Paths
import kd.bos.security.utils.SecurityUtils

import org.slf4j.LoggerFactory

class UserLogger(private val authSecurityManager: OlapAuthSecurityManager) {
    private val logger = LoggerFactory.getLogger("userLog")

    fun buildPreMessage(request : HttpServletRequest): String {
        // pathInfo is declared non-null, so the request must carry path info.
        val pathInfo: String = request.pathInfo
        val remoteAddr = request.remoteAddr
        val actionName = Paths.get(pathInfo).fileName.toString()

        // On paths containing "login", the name comes from the userName header. Elsewhere, or when
        // that header is missing, it is parsed from the authenticated subject's principals with
        // the JWT public key. It stays empty if no subject is authenticated.
        var userName = if (pathInfo.contains("login"))
            request.getHeader("userName") ?: ""
        else ""
        if (userName.isEmpty()) {
            val subject = SecurityUtils.getSubject()
            if (subject != null && subject.isAuthenticated) {
                userName = authSecurityManager.let {
                    TokenBuilder.parser(subject.principals.toString(), it.jwtPublicKey)
                }.name
            }
        }
        // The checks run in order and match by substring, so a path containing several of these
        // names takes the first matching branch. Account-management paths add the target user and
        // roles from headers, and a missing header shows as empty text. actionName is used only in
        // the fallback.
        val message = when {
            pathInfo.contains("addNormalAccount") -> {
                val newUserName = request.getHeader("newUserName") ?: ""
                val roles = request.getHeader("roles") ?: ""
                "$userName request $pathInfo from $remoteAddr create newUser[$newUserName] roles[$roles]"
            }
            pathInfo.contains("deleteNormalAccount") -> {
                val deleteUserName = request.getHeader("deleteUserName") ?: ""
                "$userName request $pathInfo from $remoteAddr delete user[$deleteUserName]"
            }
            pathInfo.contains("modifyNormalAccountPassword") -> {
                val normalUserName = request.getHeader("normalUserName") ?: ""
                "$userName request $pathInfo from $remoteAddr modify user[$normalUserName] password"
            }
            pathInfo.contains("modifyNormalAccountRoles") -> {
                val normalUserName = request.getHeader("normalUserName") ?: ""
                val newRoles = request.getHeader("newRoles") ?: ""
                "$userName request $pathInfo from $remoteAddr modify user[$normalUserName] roles[$newRoles]"
            }
            else -> {
                "$userName request $pathInfo from $remoteAddr $actionName"
            }
        }
        return message
    }

    fun success(message: String) {
        logger.info("$message success")
    }

    fun failed(preMessage: String, message: String) {
        // The placeholders produce "<preMessage> failed:<message>".
        logger.error("{} failed:{}", preMessage, message)

    }
}
