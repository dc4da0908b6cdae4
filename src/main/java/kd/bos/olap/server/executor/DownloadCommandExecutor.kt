/*
 * Streams a zip of the requested files or folders to the client. The request body is a JSON array
 * of paths, and the zip is named after the first entry plus today's date. FileDownloader, built
 * with the server root and database paths, writes the archive into the response stream.
 */
package kd.bos.olap.server.executor

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kd.bos.olap.server.FileDownloader
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths

/**
 * 下载模型分区文件夹
 */
class DownloadCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override val commandStr: String get() {
        return "{\"type\":\"download.v1\"}"
    }

    override val action: String get() {
        return "olap:download"
    }

    override val cmdName: String get() {
        return "HttpDownloadCommandExecutor"
    }


    override fun executeCore(): String {
        // The cast is unchecked: JSON elements that are not strings fail only later, where they
        // are used as String.
        val fileList: List<String> = JsonHelper.mapper.readValue(olapAgency.request.inputStream, List::class.java) as List<String>
        if (fileList.isEmpty()) {
            throw RuntimeException(Res.httpDownloadCommandExecutorException_1)
        }

        // e.g. a first entry ending in "cubeA" gives "cubeA_" plus the date in yyyy-MM-dd form
        // plus ".zip".
        val zipName = Paths.toFile(fileList[0]).name + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".zip"
        // The header is set before any bytes go to the output stream, since headers must precede
        // the body.
        olapAgency.response.setProperty("Content-Disposition", "attachment;filename=$zipName")
        FileDownloader.createFileDownloader(currentServer.rootPath, currentServer.databasePath).downloadFiles(fileList, olapAgency.response.outputStream)
        return true.toString()
    }
}
