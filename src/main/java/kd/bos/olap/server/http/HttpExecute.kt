/*
 * Runs one OLAP command for an HTTP request and turns any failure into an error response whose
 * form depends on the client version. The servlet request and response are wrapped, then a new
 * OlapSession and an OlapAgency are built around them. The session logs in with details read from
 * the request headers, and the executor from the supplied factory produces the result string.
 * Logout and close always follow. Separately, basicHttpExecute runs a block with a locale taken
 * from Accept-Language pushed on OlapContext.
 */
package kd.bos.olap.server.http

import java.util.Locale

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.HttpOlapSession
import kd.bos.olap.server.executor.IOlapExecutor
import kd.bos.olap.server.session.IOlapRequest
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.server.session.OlapSession
import kd.bos.olap.server.session.SessionInfo
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ExceptionInfo

import org.owasp.encoder.Encode

/**
 * Only these language codes are kept by getLocale; any other resolved language is replaced by
 * defaultLocale.
 */
private val availableLanguages: Array<String> = arrayOf("zh", "en")
private val defaultLocale: Locale = Locale.forLanguageTag("en")


fun httpExecute(commandInfo: CommandInfo?,
                request: HttpServletRequest,
                response: HttpServletResponse,
                currentServer: HttpOlapServer
                , executorCreator: (HttpOlapServer, OlapAgency) -> IOlapExecutor<String>
): String {
    // Wraps the servlet objects and delegates, so both overloads share one session and error path.
    return httpExecute(commandInfo, HttpOlapRequest(request), HttpOlapResponse(response), currentServer, executorCreator)
}

fun httpExecute(commandInfo: CommandInfo?,
                olapRequest: HttpOlapRequest,
                olapResponse: HttpOlapResponse,
                currentServer: HttpOlapServer
                , executorCreator: (HttpOlapServer, OlapAgency) -> IOlapExecutor<String>
): String {

    val olapSession = OlapSession(currentServer,true)
    val olapAgency = OlapAgency(olapRequest.cubeName, commandInfo, olapSession, olapRequest,olapResponse)

    // This is read before the try block, so clientVersion is available to the catch; a failure
    // here escapes without an error response or logout.
    val sessionInfo = getSessionInfo(olapRequest)

    try {
        olapSession.login(sessionInfo)
        val executor = executorCreator(currentServer, olapAgency)

        return executor.execute()
    } catch (ex: Throwable) {
        // Any Throwable, including one from login or from the executor factory, ends up here;
        // getErrorMessage may rethrow it, and the finally block still runs first.
        return getErrorMessage(olapResponse.response, ex, sessionInfo.clientVersion)
    } finally {
        // Logout comes before close, and both run on success, on a handled error and on a rethrow.
        olapSession.logout()
        olapSession.close()
    }
}

private fun getSessionInfo(request: IOlapRequest): SessionInfo {
    // With an HttpOlapRequest, each value comes from the request header of that name.
    return SessionInfo.create(request.getProperty("Accept-Language"),
            request.getProperty("ClientVersion"),
            request.getProperty("Authorization"),
            request.getProperty("Accept-Encoding"),
            request.getProperty("extProperties")
    )
}

/**
 * When it returns, the result is always empty, because the error text has already been written to
 * the response.
 */
private fun getErrorMessage(response: HttpServletResponse, ex: Throwable, clientVersion: Version): String {
    // old client version
    if (clientVersion.majorVersion == 1) {
        val errorMsg = getOldExceptionString(ex)
        setResponse(response, 200, "text/plain", errorMsg)
    } else {
        val errorMsg = getExceptionString(ex)
        if (clientVersion == HttpOlapSession.authVersion) {
            // A client whose version equals HttpOlapSession.authVersion gets no written body; the
            // exception propagates out of httpExecute.
            throw ex
        }
        setResponse(response, 500, "application/json", errorMsg)
    }
    return ""
}

private fun setResponse(response: HttpServletResponse, status: Int, contentType: String, errorMsg: String) {
    // Once headers are committed, the status and content type can no longer be set, so only a 500
    // goes through sendError.
    if (response.isCommitted && status==500) {
        response.sendError(status)
    }else {
        response.status = status
        response.contentType = contentType
        response.characterEncoding = "UTF-8"
        // The text is HTML-content encoded, so characters such as < and & reach the client as
        // entities, even for plain-text and JSON bodies.
        response.outputStream.println(Encode.forHtmlContent(errorMsg))
        response.outputStream.flush()
    }
}

private fun getOldExceptionString(e: Throwable): String {
    // At most five stack frames are kept: a 3-frame trace gives all 3, and a 12-frame trace gives
    // the first 5.
    var rtnLine = 5
    val sb = StringBuffer()
    val lineSeparator = System.lineSeparator()
    sb.append("status is error: ").append(e.message).append(lineSeparator)
    val stackTraceElements = e.stackTrace
    if (stackTraceElements.size < rtnLine) {
        rtnLine = stackTraceElements.size
    }
    for (i in 0 until rtnLine) {
        val ste = stackTraceElements[i]
        sb.append(ste.toString())
                .append(lineSeparator)
    }
    return sb.toString()
}

private fun getExceptionString(e: Throwable): String {
    // Serialized as JSON with the shared mapper in JsonHelper.
    val exInfo = ExceptionInfo(e)
    return JsonHelper.mapper.writeValueAsString(exInfo)
}

/**
 * Popping in finally keeps OlapContext pushes and pops balanced when the block throws; because the
 * function is inline, the block may also return from its caller.
 */
inline fun <R> basicHttpExecute(req: HttpServletRequest, executor: () -> R): R {
    val context = getLocale(req)
    try {
        OlapContext.push(context)
        return executor()
    } finally {
        OlapContext.pop(context)
    }
}


fun getLocale(req: HttpServletRequest): Locale {
    val language = req.getHeader("Accept-Language")
    // Only a bare ISO code passes. "fr" becomes Locale fr and then falls back to en. "zh-CN" fails
    // the check and uses the JVM default, which is kept only when its language is zh or en.
    val locale = if (checkLocale(language)) Locale.forLanguageTag(language) else Locale.getDefault()
    return if (availableLanguages.contains(locale.language)) locale else defaultLocale
}

private fun checkLocale(language: String?): Boolean {
    return if (language == null || language.isBlank()) {
        false
    } else {
        // These are lowercase codes matched exactly, so "ZH" or "zh-CN" is rejected.
        val validLanguages = Locale.getISOLanguages()
        validLanguages.contains(language)
    }
}
