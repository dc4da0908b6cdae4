// Stand-in for the engine library's recovery file stream: the files as (count, then name, length, bytes) records.
package kd.bos.olapServer2.tools

import java.io.DataOutputStream
import java.io.OutputStream
import kd.bos.olapServer2.replication.RecoveryFiles

class RecoveryFilesWriter(private val files: RecoveryFiles, private val out: OutputStream) {
    /** Each name is the file's path relative to the redo folder, with '/' separators. */
    fun write() {
        val data = DataOutputStream(out)
        data.writeInt(files.files.size)
        for (file in files.files) {
            data.writeUTF(file.relativeTo(files.root).invariantSeparatorsPath)
            data.writeLong(file.length())
            file.inputStream().use { it.copyTo(data) }
        }
        data.flush()
    }
}
