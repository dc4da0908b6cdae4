package kd.bos.olap.server.session

import java.io.InputStream

/**
 * A transport-neutral request: properties (the HTTP headers) and a body.
 */
interface IOlapRequest {
    /**
     * A missing or empty property gives the default.
     */
    fun getProperty(name: String, default: String = ""): String

    val inputStream: InputStream
}
