package kd.bos.olap.performanceStatistics

import java.io.OutputStream

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter

internal object ProfileCsvHeader : () -> Array<String>{


    /**
     * Header row with the same four leading columns and statistic captions as the chart table's
     * dimension.
     */
    override fun invoke(): Array<String> {
            return arrayOf(
                Res.thread,
                Res.commandType,
                Res.commandId,
                Res.traceId) + CommandStatisticsItem.StandardCommandStatisticsItems.allCommandStatisticsTypeInfo.map { it.caption }.toTypedArray()
        }

}

/**
 * Writes profile rows to output as CSV, each row as soon as it is given. The header defaults to
 * ProfileCsvHeader.
 */
internal class ProfileCsvWriter(private val output: OutputStream, private val head: () -> Array<String> = ProfileCsvHeader) {
    private val rowAppend: StringBuilder = StringBuilder()
    private val printer: CSVPrinter = CSVPrinter(rowAppend, CSVFormat.DEFAULT.withSystemRecordSeparator().withNullString(""))

    /**
     * The UTF-8 byte order mark goes in front of the header row.
     */
    fun writeHead() {
        output.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
        writeContent(head())
    }

    fun writeContent(row: Array<*>) {
        printer.printRecord(*row)
        output.write(rowAppend.toString().toByteArray(Charsets.UTF_8))
        rowAppend.setLength(0)
    }
}
