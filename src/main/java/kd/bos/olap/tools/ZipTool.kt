package kd.bos.olap.tools

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipTool {

    /**
     * Extracts the zip into targetDir. An entry that would land outside targetDir is refused.
     */
    fun unzip(input: InputStream, targetDir: String) {
        val target = File(targetDir).canonicalFile
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(target, entry.name).canonicalFile
                if (!file.toPath().startsWith(target.toPath())) {
                    throw Res.getIOException(Res.zipToolException_1)
                }
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile.mkdirs()
                    FileOutputStream(file).use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }

    /**
     * Writes one zip of the given files and directories to output. Entries are named from each
     * given path's own name down, e.g. /data/db/cube1 gives cube1/, cube1/a.log... The output is
     * finished but left open.
     */
    fun zipWeb(files: List<String>, output: OutputStream) {
        val zip = ZipOutputStream(output)
        for (path in files) {
            val root = File(path)
            val base = root.absoluteFile.parentFile!!
            root.walkTopDown().forEach { file ->
                val name = file.absoluteFile.relativeTo(base).invariantSeparatorsPath
                if (file.isDirectory) {
                    zip.putNextEntry(ZipEntry("$name/"))
                } else {
                    zip.putNextEntry(ZipEntry(name))
                    file.inputStream().use { it.copyTo(zip) }
                }
                zip.closeEntry()
            }
        }
        zip.finish()
        zip.flush()
    }
}
