package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.Paths

class SaveConcatMeExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {


    companion object {
        private const val CONCAT_ME = "ConcatMe.txt"
    }

    override fun getCommandStr(): String {
        return "{\"type\":\"saveConcatMe.v1\"}"
    }

    override fun getAction(): String {
        return "olap:saveConcatMe"
    }

    override fun getCmdName(): String {
        return "HttpSaveConcatMeExecutor"
    }

    override fun executeCore(): String {
        var content = olapAgency.request.inputStream.bufferedReader(Charsets.UTF_8).readText()
        val file = currentServer.rootPath

        val f = Paths.get(file, CONCAT_ME).toFile()
        if (!f.exists()) {
            f.createNewFile()
        }
        if (content.length > 64 * 1024) {
            content = content.substring(0, 64 * 1024)
        }
        f.writeText(content, Charsets.UTF_8)

        return "true"
    }
}
