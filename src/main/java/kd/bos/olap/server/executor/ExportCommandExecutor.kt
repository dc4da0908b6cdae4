/*
 * Streams a cube query result to the HTTP response as CSV. The ExportCommandInfo, server and
 * session go to a CsvWriter bound to the response output stream, and the returned "true" only
 * signals completion.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.csv.CsvWriter
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.ExportCommandInfo

class ExportCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = command.toString()

    override val action: String
        get() = "cube:query"

    override val cmdName: String
        get() = "HttpExportCommandExecutor"

    override val command: ExportCommandInfo
        get() = super.command as ExportCommandInfo

    override val isSupportedCancel: Boolean get() {
        return true
    }

    override val isSupportProfile: Boolean get() {
        return true
    }

    override fun executeCore(): String {
        // use closes the writer after write, even when write throws.
        CsvWriter(command, server, session, olapAgency.response.outputStream).use { writer -> writer.write() }
        return "true"
    }
}
