// Stand-in for the engine library: the folder where a command puts its temporary files.
package kd.bos.olapServer2.common

import java.io.File

interface ITempFolder {
    val tempFolder: File

    companion object {
        /** A new file in the current command's temp folder, or in java.io.tmpdir outside a command. */
        fun createTempFile(prefix: String, suffix: String): File {
            val folder = OlapContext.tryGetContext(ITempFolder::class.java)?.tempFolder
                ?: File(System.getProperty("java.io.tmpdir"))
            folder.mkdirs()
            return File.createTempFile(prefix.padEnd(3, '_'), suffix, folder)
        }
    }
}
