/*
 * Stores the request body as UTF-8 text in ConcatMe.txt under the server root, replacing any
 * earlier content, and reports "true".
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.Paths

class SaveConcatMeExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {


    companion object {
        private const val CONCAT_ME = "ConcatMe.txt"
    }

    override val commandStr: String get() {
        return "{\"type\":\"saveConcatMe.v1\"}"
    }

    override val action: String get() {
        return "olap:saveConcatMe"
    }

    override val cmdName: String get() {
        return "HttpSaveConcatMeExecutor"
    }

    override fun executeCore(): String {
        // The whole body is read into memory before any truncation.
        var content = olapAgency.request.inputStream.bufferedReader(Charsets.UTF_8).readText()
        val file = Paths.get(currentServer.rootPath, CONCAT_ME).toFile()
        if (!file.exists()) {
            file.createNewFile()
        }
        // The limit counts UTF-16 chars, not bytes: a 70000-char body is cut to its first 65536
        // (64 * 1024) chars.
        if (content.length > 64 * 1024) {
            content = content.substring(0, 64 * 1024)
        }
        // writeText replaces the file's entire content rather than appending.
        file.writeText(content, Charsets.UTF_8)

        return "true"
    }
}
