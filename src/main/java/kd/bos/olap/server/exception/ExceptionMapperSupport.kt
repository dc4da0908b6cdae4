/*
 * Turns any exception that reaches the JAX-RS layer into an HTTP 500 response with a JSON body
 * built from the exception, logging it first.
 */
package kd.bos.olap.server.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.dataSources.ExceptionInfo

import org.slf4j.LoggerFactory

@Provider
class ExceptionMapperSupport : ExceptionMapper<Exception> {

    private val logger = LoggerFactory.getLogger(javaClass)

    override fun toResponse(ex: Exception): Response {
        var msg = ex.message
        // Null or empty messages are replaced by a localized text that names the exception class,
        // so the log entry is never blank.
        if(msg.isNullOrEmpty()) {
           msg = String.format(Res.exceptionMapperSupportException_1, ex.javaClass)
        }
        logger.error(msg, ex)
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ExceptionInfo(ex)).type("application/json").build()
    }

}
