/*
 * Builds the Jetty server for the web endpoint and keeps its thread pool so the maximum thread
 * count can be read and changed while running. getHttpsConf turns the configured mode and
 * key-store files into an HttpsConf, or into null for plain HTTP. build creates a
 * QueuedThreadPool, stores it in jettyPool, and attaches either one plain connector or one TLS
 * connector on the given port. Before build, setJettyMaxThreads does nothing and
 * getJettyMaxLeasedThreads returns 0.
 */
package kd.bos.olap.server.security.ssl

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.LazyInitializedValue

import org.eclipse.jetty.http.HttpVersion
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.OptionalSslConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool

object HttpServerBuilder {
    /**
     * Each build call replaces this pool, and the thread-count methods act on the latest one.
     */
    val jettyPool = LazyInitializedValue<QueuedThreadPool>()

    /**
     * keyStorePassword holds the password text itself, which getHttpsConf reads from a file.
     */
    class HttpsConf(val supportHttpsEnum: SupportHttpsEnum,
                    val keyStorePath: String,
                    val keyStorePassword: String)

    fun getJettyMaxThreads(): Int {
        return jettyPool.value.maxThreads
    }

    /**
     * A new maximum is accepted only if it exceeds the pool's leased threads. For example, with 4
     * leased threads a value of 5 is set, while 4 throws IllegalArgumentException.
     */
    fun setJettyMaxThreads(value: Int) {
        if (!jettyPool.isInitialized) {return}
        val maxLeased = jettyPool.value.maxLeasedThreads
        val remaining = value - maxLeased
        if ( remaining > 0) {
            jettyPool.value.maxThreads = value
        }else {
            throw IllegalArgumentException("jettyMaxThreads must be greater than $maxLeased")
        }
    }

    fun getJettyMaxLeasedThreads(): Int =
            if (jettyPool.isInitialized) jettyPool.value.maxLeasedThreads else 0

    fun build(webConfigItems: WebOlapConfigItemCollection, port: Int, httpsConf: HttpsConf?): Server {
        val pool = QueuedThreadPool(webConfigItems.jettyMaxThreadsConfigItem.value)
        jettyPool.value = pool
        // Both a null conf and HttpOnly fall through to the single plain HTTP connector.
        return if (httpsConf != null &&
                httpsConf.supportHttpsEnum
                != SupportHttpsEnum.HttpOnly) {
            val server = Server(pool)
            // HTTP Configuration
            val httpConfig = HttpConfiguration()
            // The secure scheme, the secure port and SecureRequestCustomizer let requests arriving
            // over TLS report https and carry TLS session details.
            httpConfig.secureScheme = "https"
            httpConfig.securePort = port
            httpConfig.addCustomizer(SecureRequestCustomizer())

            // HTTP connector
            val http = HttpConnectionFactory(httpConfig)

            // SSL Context Factory for HTTPS
            val sslContextFactory = SslContextFactory.Server()
            sslContextFactory.keyStoreType = "PKCS12"
            sslContextFactory.keyStorePath = httpsConf.keyStorePath
            // One PKCS12 file serves as both key store and trust store, and one password is used
            // for the store and the key manager.
            sslContextFactory.trustStorePath = httpsConf.keyStorePath
            sslContextFactory.setKeyStorePassword(httpsConf.keyStorePassword)
            sslContextFactory.setKeyManagerPassword(httpsConf.keyStorePassword)
            // SSL Connection Factory
            val ssl = SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString())
            // HTTPS Connector
            val connector = when (httpsConf.supportHttpsEnum) {
                // OptionalSslConnectionFactory inspects each new connection and hands TLS traffic
                // to ssl and plain traffic to http, so one port serves both.
                SupportHttpsEnum.HttpsAndHttp ->
                    ServerConnector(server,
                            OptionalSslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()),
                            ssl,
                            http)
                // With ssl as the first factory, every connection must begin with a TLS handshake,
                // and http then reads the decrypted stream.
                SupportHttpsEnum.HttpsOnly ->
                    ServerConnector(server,
                            ssl,
                            http)
                else ->
                    throw IllegalArgumentException("Failed requirement.")
            }
            connector.port = port
            // Jetty reads the idle timeout in milliseconds.
            connector.idleTimeout = webConfigItems.jettyIdleTimeoutConfigItem.value
            server.addConnector(connector)
            server
        } else {
            // HTTP connector
            val server = Server(pool)
            val http = ServerConnector(server)
            http.port = port
            http.idleTimeout = webConfigItems.jettyIdleTimeoutConfigItem.value
            server.addConnector(http)
            server
        }
    }

    fun getHttpsConf(confPath: String, configItems: WebOlapConfigItemCollection): HttpsConf? {
        // Matching ignores case. "https" and "http&https" select TLS, and any other value means
        // plain HTTP.
        val supportHttpsEnum = when (configItems.httpsModeConfigItem.value.toLowerCase()) {
            "https" -> SupportHttpsEnum.HttpsOnly
            "http&https" -> SupportHttpsEnum.HttpsAndHttp
            else -> SupportHttpsEnum.HttpOnly
        }

        if (supportHttpsEnum != SupportHttpsEnum.HttpOnly) {
            val keyStorePath = configItems.keyStorePathConfigItem.value
            val keyStorePassword = configItems.keyStorePasswordConfigItem.value
            // Both items are paths relative to confPath, and the password item names a file whose
            // first line is the password. If either item is blank, null is returned and build
            // falls back to plain HTTP.
            if (keyStorePath.isNotBlank() && keyStorePassword.isNotBlank()) {
                val keyStoreFilePath = Paths.get(confPath, keyStorePath).toString()
                val keyStorePasswordFilePath = Paths.get(confPath, keyStorePassword).toString()
                val password = Paths.createInputStream(keyStorePasswordFilePath).bufferedReader().use { it.readLine() }
                return HttpsConf(supportHttpsEnum, keyStoreFilePath, password)
            }
        }
        return null
    }

}
