/*
 * Imports an uploaded CSV file into a cube. The constructor reads the request properties and the
 * header row, treats the leading columns as measures and the rest as dimensions, and builds the
 * SaveCommandInfoV2 and an IteratorData over the rows. executeCore then calls server.write again
 * and again, one batch per call. The count field is shared: next sets it to -1 at the end of a
 * batch, and executeCore resets it to 0.
 */
package kd.bos.olap.server.executor

import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigDecimal

import javax.ws.rs.NotSupportedException

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.transactions.TransactionTypes

import kotlin.text.Charsets

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVRecord
import org.apache.commons.io.input.BOMInputStream

class ImportCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val command: SaveCommandInfoV2
    private val iteratorData: IteratorData
    override val commandStr: String
        get() = command.toString()

    override val action: String
        get() = "cube:write"

    override val cmdName: String
        get() = "HttpImportCommandExecutor"

    override val isSupportedCancel: Boolean get() {
        return true
    }

    override val isSupportProfile: Boolean get() {
        return true
    }

    override val transactionType: Int
        get() = TransactionTypes.WriteTransaction.code

    /**
     * Returns the index of the first header that is not a cube measure, so measure columns must
     * come first. For example, measures {Amount, Qty} with headers [Amount, Qty, Entity] give 2.
     */
    private fun autoScanMeasureSize(headers: Array<String>): Int {
        val measures = server.getCubeMeasures(cubeName).toHashSet()
        for (i in headers.indices) {
            if (!measures.contains(headers[i])) {
                return i
            }
        }
        return 0
    }

    override fun executeCore(): String {
        // hasNext turns false at the end of a batch or of the input, and resetting count reopens
        // the iterator. So 1,200,000 rows take three calls, of 500000, 500000 and 200000 rows.
        while (iteratorData.hasNext()) {
            server.write(command, iteratorData, session)
            iteratorData.count = 0
        }
        return "true"
    }

    // Hands out CSV rows in batches of batchCount; count == -1 marks the end of a batch.
    class IteratorData(val records: Iterator<Any>, val headers: Array<String>, val measureSize: Int) : Iterator<Array<Any?>> {

        private val batchCount = 500000
        var count = 0

        override fun hasNext(): Boolean {
            return records.hasNext() && count != -1
        }

        operator override fun next(): Array<Any?> {
            val resultArray = arrayOfNulls<Any>(headers.size)
            val record = records.next()
            if (record is CSVRecord) {
                try {
                    for (index in headers.indices) {
                        // If a record lacks this column, the lookup throws, and the error is
                        // reported below as a format error.
                        val value = record[headers[index]]
                        resultArray[index] = value
                        if (index < measureSize) {
                            val measureValue: Any?
                            if (value == null) {
                                measureValue = null
                            } else if (value.startsWith("\"") && value.endsWith("\"")) {
                                measureValue = value.substring(1, value.length - 1)
                            } else if (value == undefined.toString()) {
                                measureValue = undefined
                            } else if (value == ignoreValue.toString()) {
                                measureValue = ignoreValue
                            } else {
                                measureValue = BigDecimal(value)
                            }
                            resultArray[index] = measureValue
                        }
                    }
                } catch (ex: Throwable) {
                    // Any failure in the row, including a number that does not parse, is rethrown
                    // with the whole record in the message.
                    throw NotSupportedException("In wrong format: $record", ex)
                }
                count++
                if (count > 0 && count % batchCount == 0) {
                    count = -1
                }
                return resultArray
            } else {
                throw NotSupportedException("import data error,format not support.")
            }
        }
    }

    init {
        // The default of -1 means the headers are scanned to find the measure count.
        var measureSize = olapAgency.request.getProperty("measureSize", "-1").toInt()
        val disallowDynamicData = olapAgency.request.getProperty("disallowDynamicData").toBoolean()
        val disallowInvalidData = olapAgency.request.getProperty("disallowInvalidData").toBoolean()
        val fileName = olapAgency.request.getProperty("fileName")
        if (!fileName.endsWith(".csv")) {
            throw NotSupportedException("only support csv,other format not support.")
        }
        val stream = olapAgency.request.inputStream
        // BOMInputStream drops a leading byte order mark, so the mark is not read into the first
        // header name.
        val reader = BufferedReader(InputStreamReader(BOMInputStream(stream), Charsets.UTF_8))
        // The first record supplies the header names, and empty fields are read as null.
        val csvParser = CSVFormat.DEFAULT.withFirstRecordAsHeader().withNullString("").parse(reader)
        val command = SaveCommandInfoV2()
        val headers = csvParser.headerNames.toTypedArray()
        if (measureSize < 0) {
            measureSize = autoScanMeasureSize(headers)
        }
        for (i in headers.indices) {
            if (i < measureSize) {
                command.addMeasures(headers[i])
            } else {
                command.addDimensions(headers[i])
            }
        }
        command.disallowDynamicData = disallowDynamicData
        command.disallowInvalidData = disallowInvalidData
        val dataValues = csvParser.iterator()
        iteratorData = IteratorData(dataValues, headers, command.measures.size)
        this.command = command
    }
}
