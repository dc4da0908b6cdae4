// Stand-in for the engine library's stream cache: keeps a copied stream in memory, or in a temp file when it is big.
package kd.bos.olapServer2.backup.sequenceLog

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer

class BigStreamCache : Closeable {
    private var memory: ByteArray? = null
    private var file: File? = null

    /** Caches all of [input] and returns a stream over the cache. */
    fun copy(input: InputStream): InputStream {
        val head = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var n = input.read(buffer)
        while (n >= 0 && head.size() + n <= MEMORY_LIMIT) {
            head.write(buffer, 0, n)
            n = input.read(buffer)
        }
        if (n < 0) {
            memory = head.toByteArray()
        } else {
            val spill = File.createTempFile("olap-stream", ".cache")
            file = spill
            spill.outputStream().use { out ->
                head.writeTo(out)
                out.write(buffer, 0, n)
                input.copyTo(out)
            }
        }
        return openStream()
    }

    /** A fresh stream over the cached content. */
    fun openStream(): InputStream =
        memory?.let { ByteArrayInputStream(it) } ?: file?.inputStream() ?: throw IllegalStateException("Nothing cached")

    fun tryGetInMemoryByteBuffer(): ByteBuffer? = memory?.let { ByteBuffer.wrap(it) }

    override fun close() {
        memory = null
        file?.delete()
        file = null
    }

    companion object {
        private const val MEMORY_LIMIT = 4 * 1024 * 1024
    }
}
