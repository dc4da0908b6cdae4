/*
 * Lists the files under a requested directory, resolved from the server's root and database paths,
 * and returns them as a JSON string. FileItemInfo is a tree node for such a listing. Its tags are
 * HTML span strings for modification time and readable size, built once in init.
 */
package kd.bos.olap.server.executor

import java.text.DecimalFormat

import kd.bos.olap.server.FileDownloader
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.replication.TimeUtil

class FileTreeCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"download.v1\"}"

    override val action: String
        get() = "olap:download"

    override val cmdName: String
        get() = "HttpFileTreeCommandExecutor"

    override fun executeCore(): String {
        val directory = olapAgency.request.getProperty("directory")
        // A downloader is created for each request, and the directory property is passed through
        // unchanged.
        val downloader = FileDownloader.createFileDownloader(currentServer.rootPath, currentServer.databasePath)
        val files = downloader.getFiles(directory)
        return JsonHelper.mapper.writeValueAsString(files)
    }

    class FileItemInfo(val text: String, val path: String, val lazyLoad: Boolean, modifyTime: Long, fileSize: Long, val nodes: Array<String> = arrayOf()) {
        val tags: Array<String>

        companion object {
            private fun styleSpan(title: String, content: String): String {
                return "<span title='" + title + ":" + content + "'>" + content + "</span>"
            }

            private fun readableFileSize(size: Long): String {
                if (size <= 0) return "0"
                val units = arrayOf("B", "K", "M", "G", "T")
                // digitGroups is the power of 1024 used as the divisor. For example, 1536 gives
                // digitGroups 1 and 1536/1024 = 1.5, which formats as "1.5K".
                val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
                return DecimalFormat("#,##0.##").format(size / Math.pow(1024.0, digitGroups.toDouble())) + units[digitGroups]
            }
        }

        init {
            // A node with both modifyTime and fileSize at zero gets no tags. A zero size with a
            // non-zero time shows "0B".
            this.tags = if (modifyTime == 0L && fileSize == 0L) {
                arrayOf()
            } else arrayOf(
                styleSpan("ModifyTime", TimeUtil.timeSdf.format(modifyTime)),
                styleSpan("Size", if (fileSize == 0L) "0B" else readableFileSize(fileSize)))
        }
    }
}
