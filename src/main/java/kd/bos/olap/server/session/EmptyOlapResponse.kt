/*
 * A response whose setProperty does nothing and whose output goes to EmptyOutputStream.
 */
package kd.bos.olap.server.session

import java.io.OutputStream

object EmptyOlapResponse:IOlapResponse{
    override fun setProperty(name: String, value: String?) {

    }

    override val outputStream: OutputStream
        get() = EmptyOutputStream

}
