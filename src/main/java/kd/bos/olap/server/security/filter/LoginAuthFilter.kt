/*
 * Guards requests with an "OAuth " Authorization header and a Signature header. isAccessAllowed
 * always answers false, which leaves the decision to onAccessDenied. That method decodes the token
 * part of the header and checks it against the signature through OlapAuthSecurityManager. It then
 * logs the current subject in with the JWT. Each failure is written straight to the response as a
 * JSON ExceptionInfo with status 400 or 401, and onAccessDenied returns false.
 */
package kd.bos.olap.server.security.filter

import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.OlapAuthToken
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.dataSources.ExceptionInfo
import kd.bos.security.exceptions.AuthenticationException
import kd.bos.security.filter.AccessControlFilter
import kd.bos.security.utils.SecurityUtils

import org.owasp.encoder.Encode

class LoginAuthFilter  : AccessControlFilter() {
    companion object {
        const val badRequestMessage = "400 BadRequest"
        const val unauthorizedMessage = "401 Unauthorized"

        /**
         * Sets the status, content type and UTF-8 encoding before anything is written. It then
         * writes the serialized ExceptionInfo through Encode.forHtmlContent, so characters such as
         * < and & in the message come out HTML-escaped.
         */
        fun onAuthFail(response: ServletResponse?, message: String,status: Int) {
            (response as HttpServletResponse).status = status
            response.contentType = "application/json"
            response.characterEncoding = "UTF-8"
            response.outputStream.println(Encode.forHtmlContent(JsonHelper.mapper
                    .writeValueAsString(ExceptionInfo(message, arrayListOf()))))
            response.outputStream.flush()
        }
    }
    override fun isAccessAllowed(request: ServletRequest, response: ServletResponse?, configValue: Array<String>?): Boolean {
        return false
    }

    override fun onAccessDenied(request: ServletRequest, response: ServletResponse, configValue: Array<String>?): Boolean {
        val authorization = (request as HttpServletRequest).getHeader("Authorization")
        val signature = request.getHeader("Signature")
        // Both headers must be non-empty, and the Authorization value must start with "OAuth ".
        // That six-character prefix is cut off before decoding.
        if (authorization.isNullOrEmpty() || signature.isNullOrEmpty() || !authorization.startsWith("OAuth ")) {
            onAuthFail(response, unauthorizedMessage,401)
            return false
        }
        try {
            // decodeBase64 yields the JWT and an echo value. check takes the echo together with
            // the full header and the Signature.
            val (jwtToken, echo) = OlapAuthSecurityManager.decodeBase64(authorization.substring(6))
            OlapAuthSecurityManager.check(authorization, echo, signature)
            SecurityUtils.getSubject().let {
                if (it == null) {
                    throw RuntimeException("null")
                }
                // The subject logs in with the JWT alone, prefixed again with "OAuth ".
                it.login(OlapAuthToken("OAuth $jwtToken"))
            }
            return true
        } catch (e: AuthenticationException) {
            val message = e.cause?.message
            // Only a RuntimeException cause whose message contains #TokenBuilderException100 is
            // reported as 400. Any other authentication failure, including one with no cause,
            // gives 401 with the cause message appended, which may print as null.
            if (e.cause is RuntimeException && message != null && message.contains("#TokenBuilderException100")) {
                onAuthFail(response, "$badRequestMessage:$message",400)
                return false
            }
            onAuthFail(response, "$unauthorizedMessage:$message",401)
            return false
        } catch (e: Exception) {
            onAuthFail(response, "$unauthorizedMessage:${e.message}",401)
            return false
        }
    }
}
