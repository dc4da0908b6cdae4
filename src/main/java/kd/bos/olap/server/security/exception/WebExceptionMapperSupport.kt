/*
 * Turns any exception reaching JAX-RS into a 500 response with a JSON ExceptionInfo body and an
 * empty list. The exception is logged with its stack trace first.
 */
package kd.bos.olap.server.security.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.dataSources.ExceptionInfo

import org.slf4j.LoggerFactory

@Provider
class WebExceptionMapperSupport : ExceptionMapper<Exception> {
    private val logger = LoggerFactory.getLogger(this::class.java)
    override fun toResponse(ex: Exception): Response {
        val msg = ex.message
        logger.error(msg, ex)
        // A null or empty message falls back to the Res template, filled in with the exception's
        // class.
        val resultMsg = if (!msg.isNullOrEmpty()) {
            msg
        }else {
            Res.exceptionMapperSupportException_1.format(ex::class.java)
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(ExceptionInfo(resultMsg, arrayListOf()))
                .type("application/json")
                .build()
    }
}
