/*
 * Presents a set of named root directories as one virtual tree, lets callers list its directories
 * one level at a time, and zips chosen entries into an output stream. Roots must be registered
 * first through addRoot, which the factory does for two names; getFiles and downloadFiles both
 * resolve paths against the shared _rootMap. A virtual path begins with a root name, and the rest
 * is resolved under that root and refused if it falls outside it. Listed entries carry virtual
 * paths, so they can be passed back to either method.
 */
package kd.bos.olap.server

import java.io.File
import java.io.OutputStream
import kd.bos.olap.server.executor.FileTreeCommandExecutor.FileItemInfo
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.ZipTool
import kd.bos.olapServer2.common.Paths
import org.apache.commons.io.FileUtils

class FileDownloader {

    /**
     * Maps each root name to its normalized directory, and each name is unique.
     */
    private val _rootMap = mutableMapOf<String, File>()


    companion object {

        // Fails if either path does not exist, because addRoot throws in that case.
        fun createFileDownloader(rootPath: String, dataPath: String): FileDownloader {

            val result = FileDownloader()

            result.addRoot("program", rootPath)
            result.addRoot("database", dataPath)

            return result
        }
    }


    fun addRoot(name: String, path: String) {

        // A duplicate name fails here with IllegalArgumentException.
        require(!_rootMap.containsKey(name))

        val value = Paths.toFile(path).normalize()

        if (!value.exists()) {
            throw Res.getIOException(Res.fileDownloaderException_1, path)
        }

        _rootMap[name] = value
    }


    fun getFiles(parent: String): Iterable<FileItemInfo> {

        // An empty parent lists the roots themselves, each sized with FileUtils.sizeOfDirectory.
        if (parent.isEmpty()) {
            return _rootMap.map { (name, file) ->
                FileItemInfo(name, name, true, file.lastModified(), FileUtils.sizeOfDirectory(file))
            }
        }

        val rootName = Paths.get(parent).first().toString()
        val rootFile = _rootMap[rootName] ?: throw Res.getIOException(Res.fileDownloaderException_3, parent)

        // If the first element is "database", then "database/cube1" leaves "/cube1", and dropping
        // the separator gives "cube1".
        val value = parent.substring(rootName.length).run {
            if (this.isNotEmpty())
                substring(1) //去掉路径分隔符
            else
                this
        }

        val file = Paths.get(rootFile.absolutePath, value).normalize().toFile()

        if (!file.exists()) {
            throw Res.getIOException(Res.fileDownloaderException_1, parent)
        }

        if (!file.isDirectory) {
            throw Res.getIOException(Res.fileDownloaderException_2, parent)
        }

        // This uses Kotlin's File.startsWith, which compares path components, so a normalized path
        // that has climbed out through ".." is rejected.
        if (!file.startsWith(rootFile)) {
            throw Res.getIOException(Res.fileDownloaderException_3, parent)
        }

        // Skips the separator after the root, so "/data/db/x" under root "/data/db" becomes "x",
        // which is reported as "database/x".
        val startIndex = rootFile.absolutePath.length + 1

        val result = mutableListOf<FileItemInfo>()

        file.listFiles()?.forEach {
            require(it.absolutePath.startsWith(rootFile.absolutePath))
            result.add(
                FileItemInfo(
                    it.name,
                    Paths.get(rootName, it.absolutePath.substring(startIndex)).toString(),
                    it.isDirectory,
                    it.lastModified(),
                    FileUtils.sizeOf(it)
                )
            )
        }

        return result
    }


    fun downloadFiles(fileList: List<String>, output: OutputStream) {

        val files = mutableListOf<String>()
        fileList.forEach { elem ->
            val rootName = Paths.get(elem).first().toString()
            val rootFile = _rootMap[rootName] ?: throw Res.getIOException(Res.fileDownloaderException_3, elem)

            val value = elem.substring(rootName.length).run {
                if (this.isNotEmpty())
                    substring(1)
                else
                    this
            }

            val file = Paths.get(rootFile.absolutePath, value).normalize().toFile()

            if (!file.exists()) {
                throw Res.getIOException(Res.fileDownloaderException_1, elem)
            }

            // The same containment rule applies as in getFiles, but a directory passes here too.
            if (!file.startsWith(rootFile)) {
                throw Res.getIOException(Res.fileDownloaderException_3, elem)
            }

            files.add(file.toString())
        }

        ZipTool.zipWeb(files, output)
    }
}
