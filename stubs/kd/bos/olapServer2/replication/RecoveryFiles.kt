// Stand-in for the engine library's recovery files: the redo files a peer needs from a given LSN on.
package kd.bos.olapServer2.replication

import java.io.File

/** [files] lie under [root] and are in LSN order. */
class RecoveryFiles(val root: File, val files: List<File>) {
    companion object {
        private const val RECOVERY_DIR = "recovery"

        /** Every redo file named `<lsn>.<ext>` under [redoPath], outside its recovery folder, with lsn >= [startLsn]. */
        fun getRecoveryFilesByStartLsn(redoPath: String, startLsn: Long): RecoveryFiles {
            val root = File(redoPath)
            val recovery = File(root, RECOVERY_DIR)
            val files = root.walkTopDown().onEnter { it != recovery }.filter { it.isFile }
                .mapNotNull { file -> file.name.substringBefore('.').toLongOrNull()?.let { it to file } }
                .filter { it.first >= startLsn }.sortedBy { it.first }.map { it.second }.toList()
            return RecoveryFiles(root, files)
        }

        fun getOrCreatePath(redoPath: String, create: Boolean): String {
            val dir = File(redoPath, RECOVERY_DIR)
            if (create) dir.mkdirs()
            return dir.path
        }
    }
}
