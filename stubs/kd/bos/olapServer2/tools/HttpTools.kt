// Stand-in for the engine library's HTTP helpers: plain HTTP calls to a peer node.
package kd.bos.olapServer2.tools

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

object HttpTools {
    /** The textual IP address of [ip], a host name or an address with or without IPv6 brackets; a blank one has none. */
    fun getStandardIpAddress(ip: String): String {
        val host = ip.trim().removePrefix("[").removeSuffix("]")
        require(host.isNotEmpty()) { "No IP address given" }
        return InetAddress.getByName(host).hostAddress
    }

    /** Posts [file] to the peer at [address] ("ip:port"), which stores it for the recovery of [cubeName]. */
    fun transportRecoveryFile(address: String, proxyToken: String, cubeName: String, file: File) {
        val host = address.substringBeforeLast(':')
        val hostPart = if (host.contains(':')) "[$host]" else host
        val url = URL("http://$hostPart:${address.substringAfterLast(':')}/bos-olap-webserver/dbmanage/transportFile")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(file.length())
            if (proxyToken.isNotEmpty()) connection.setRequestProperty("Authorization", proxyToken)
            connection.setRequestProperty("cubeName", cubeName)
            connection.setRequestProperty("fileName", file.name)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                val message = connection.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
                throw IOException("Transport of ${file.name} to $address failed: HTTP $code $message")
            }
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
