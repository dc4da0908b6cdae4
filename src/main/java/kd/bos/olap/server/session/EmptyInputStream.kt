package kd.bos.olap.server.session

import java.io.InputStream

/**
 * A request body that is always at its end.
 */
object EmptyInputStream : InputStream() {
    override fun read(): Int = -1
}
