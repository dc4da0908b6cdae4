// Stand-in for the engine library: path and file-stream helpers.
package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

object Paths {
    fun get(first: String, vararg more: String): Path = java.nio.file.Paths.get(first, *more)

    fun toFile(path: String): File = File(path)

    fun toFile(parent: String, child: String): File = File(parent, child)

    fun toFile(parent: File, child: String): File = File(parent, child)

    fun joinToFile(parent: String, child: String): File = File(parent, child)

    fun createInputStream(file: File): InputStream = FileInputStream(file)

    fun createInputStream(path: String): InputStream = FileInputStream(path)

    /** Creates the missing parent directories first. */
    fun createOutputStream(file: File): OutputStream {
        file.absoluteFile.parentFile?.mkdirs()
        return FileOutputStream(file)
    }

    fun createOutputStream(path: String): OutputStream = createOutputStream(File(path))
}
