package kd.bos.olap.server.session

import java.io.OutputStream

/**
 * A response body that discards everything written to it.
 */
object EmptyOutputStream : OutputStream() {
    override fun write(b: Int) {
    }
}
