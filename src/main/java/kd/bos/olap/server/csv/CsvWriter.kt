/*
 * Runs the export's select query on the server and streams the result to the output stream as
 * UTF-8 CSV, one callback batch at a time. The CSVPrinter never writes to the stream directly: it
 * formats into the rowAppend buffer, which write() encodes, sends and clears after each batch. A
 * byte order mark goes out once, ahead of the first batch. Call write() before close(), which
 * flushes and closes both the printer and the output stream.
 */
package kd.bos.olap.server.csv

import java.io.Closeable
import java.io.OutputStream

import kd.bos.olapServer2.dataSources.ExportCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter

class CsvWriter(
    val exportCommandInfo: ExportCommandInfo,
    val server: OlapServer,
    val session: OlapSession,
    val outputStream: OutputStream
) : Closeable {

    val queryCmd: SelectCommandInfo = exportCommandInfo.queryCommand
    val dims: List<String> = queryCmd.dimensions
    val measures: List<String> = queryCmd.measures

    // Header order: measures first, then dimensions
    var format: CSVFormat = CSVFormat.DEFAULT.withSystemRecordSeparator().withNullString("")
        .withHeader(*Array(dims.size + measures.size) { i -> if (i < measures.size) measures[i] else dims[i - measures.size] })
    private val rowAppend: StringBuilder = StringBuilder()
    /**
     * Creating the printer with a header format writes the header line into rowAppend at once, so
     * the header is sent with the first batch, just after the byte order mark.
     */
    private val printer: CSVPrinter = CSVPrinter(rowAppend, format)


    fun write() {
        val measureSize = measures.size
        var printBom = true
        server.query(exportCommandInfo.queryCommand, session) {
            // Only the first measureSize positions are checked, and only String values there get
            // wrapped in double quotes.
            for (i in 0 until measureSize) {
                val value = it[i]
                if (value is String) {
                    it[i] = '"' + value + '"'
                }
            }

            printer.printRecords(it)
            // UTF-8 byte order mark before the first row
            if (printBom) {
                val bomArray = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
                outputStream.write(bomArray)
                printBom = false
            }
            // The buffer holds only this batch's text, plus the header on the first call.
            outputStream.write(rowAppend.toString().toByteArray(Charsets.UTF_8))
            // Clearing the buffer here keeps the next batch from sending these rows a second time.
            rowAppend.setLength(0)
        }
    }

    override fun close() {
        printer.flush()
        printer.close()
        outputStream.flush()
        outputStream.close()
    }
}
