/*
 * Adapts a servlet request to IOlapRequest: named properties come from HTTP headers, and the body
 * is the servlet input stream.
 */
package kd.bos.olap.server.http

import java.io.InputStream

import javax.servlet.http.HttpServletRequest

import kd.bos.olap.server.session.IOlapRequest

/**
 * Http Olap请求
 */
open class HttpOlapRequest(private val req: HttpServletRequest) : IOlapRequest {
    val cubeName: String
        get() = getProperty("cubeName")

    override fun getProperty(name: String, default: String): String {
        var value = req.getHeader(name)
        // A missing or empty header both yield the given default.
        if (value.isNullOrEmpty()) {
            value = default
        }
        return value
    }

    override val inputStream: InputStream
        get() = req.inputStream
}
