/*
 * Adapts a servlet response to IOlapResponse by turning properties into headers, where a null
 * value sets no header, and by exposing the servlet output stream.
 */
package kd.bos.olap.server.http

import java.io.OutputStream

import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.session.IOlapResponse

/**
 * web 外部接口的response
 */
class HttpOlapResponse(val response: HttpServletResponse) : IOlapResponse {
    override fun setProperty(name: String, value: String?) {
        if (value != null)
            response.setHeader(name, value)
    }

    override val outputStream: OutputStream get() {
        return response.outputStream
    }

}
