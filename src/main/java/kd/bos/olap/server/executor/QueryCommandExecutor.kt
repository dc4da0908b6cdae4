/*
 * Runs select queries and streams the result straight into the HTTP response body, optionally
 * compressed. `executeCore` first rejects multi-measure queries unless dynamic calculation results
 * are excluded. It then picks a compression mode from the client version and the accepted
 * encoding, and sets Content-Encoding to match. Next it wraps the response stream, lets the server
 * write into it and finishes the compressor. It returns an empty string because the data has
 * already gone out through the stream.
 */
package kd.bos.olap.server.executor

import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.HttpOlapSession
import kd.bos.olap.server.session.AcceptEncodingContext
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes
import net.jpountz.lz4.LZ4BlockOutputStream

internal class QueryCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override val commandStr: String get() {
        if (_cmdStr == null) { //线程不安全
            _cmdStr = command.toString()
        }
        return _cmdStr!!
    }

    private var _cmdStr: String? = null
    override val action: String
        get() = "cube:query"
    override val cmdName: String
        get() = "HttpQueryCommandExecutor"
    override val command: SelectCommandInfo
        get() = super.command as SelectCommandInfo
    override val isSupportedCancel: Boolean
        get() = true
    override val isSupportSandbox: Boolean
        get() = true
    override val isSupportProfile: Boolean
        get() = true
    /**
     * Both flag codes are combined with a bitwise OR, so the transaction carries read-only and
     * write bits together.
     */
    override val transactionType: Int
        get() = TransactionTypes.ReadOnlyTransaction.code or TransactionTypes.WriteTransaction.code

    override fun executeCore(): String {
        // Multi-measure queries are allowed only when `excludeDynamicCalcResult` is set.
        if (command.measures.size > 1 &&
                !command.excludeDynamicCalcResult) {
            throw Res.getRuntimeException(Res.queryCommandExecutorException_1)
        }
        val outputZipMode = getOutputStreamZipMode()
        if (outputZipMode == AcceptEncodingContext.NULL) {
            // A null value clears the header, so uncompressed output does not advertise an
            // encoding.
            olapAgency.response.setProperty("Content-Encoding", null)
        } else {
            olapAgency.response.setProperty("Content-Encoding", outputZipMode.code)
        }
        val outputStream = olapAgency.response.outputStream
        // KDJL and LZ4 both use LZ4 block framing. The `when` must cover every mode, because each
        // one needs a matching cast in the finish step below.
        val outStream: OutputStream = when (outputZipMode) {
            AcceptEncodingContext.KDJL, AcceptEncodingContext.LZ4 -> LZ4BlockOutputStream(outputStream)
            AcceptEncodingContext.NULL -> outputStream
            AcceptEncodingContext.GZIP -> GZIPOutputStream(outputStream)
            AcceptEncodingContext.DEFLATE -> DeflaterOutputStream(outputStream)
        }
        // The encoding code is passed along so the server knows the output format of the stream it
        // writes to.
        server.queryStream(command, session, outStream, outputZipMode.code)
        // `finish` writes the remaining compressed data and trailer without closing the response
        // stream. Skipping it would leave the client with a truncated body.
        when (outputZipMode) {
            AcceptEncodingContext.KDJL, AcceptEncodingContext.LZ4 -> (outStream as LZ4BlockOutputStream).finish()
            AcceptEncodingContext.NULL -> { }
            AcceptEncodingContext.GZIP -> (outStream as GZIPOutputStream).finish()
            AcceptEncodingContext.DEFLATE -> (outStream as DeflaterOutputStream).finish()
        }
        return ""
    }

    private fun getOutputStreamZipMode(): AcceptEncodingContext {
        val clientVersion = OlapContext.tryGetContext(Version::class.java)!!
        // A client older than 2.1 gets uncompressed output unless its version equals
        // `HttpOlapSession.oneVersion`. For example, 2.0 gives NULL, while 2.1 or later uses the
        // accepted encoding, falling back to NULL if none was recorded. The `!!` above throws if
        // no Version was placed in the context.
        return if (clientVersion < enableCompressionVersion && clientVersion != HttpOlapSession.oneVersion) AcceptEncodingContext.NULL
        else OlapContext.tryGetContext(AcceptEncodingContext::class.java) ?: AcceptEncodingContext.NULL
    }

    companion object {
        private val enableCompressionVersion = Version.createVersion("2.1")
    }
}
