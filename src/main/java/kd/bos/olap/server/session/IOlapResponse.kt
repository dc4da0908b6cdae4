package kd.bos.olap.server.session

import java.io.OutputStream

/**
 * A transport-neutral response: properties (the HTTP headers) and a body.
 */
interface IOlapResponse {
    fun setProperty(name: String, value: String?)

    val outputStream: OutputStream
}
