package kd.bos.olap

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * The server started from the packaged jar, as the README's start does: a temporary root with conf/ copied from
 * src/main/conf and the context-params given here set in its web.xml, and the jar and its dependencies run in it.
 */
class OlapProcess(params: Map<String, String> = emptyMap()) : AutoCloseable {
    val root: File = Files.createTempDirectory("olap").toFile()
    val port = freePort()
    val base = "http://127.0.0.1:$port"
    private val output = StringBuffer()
    lateinit var process: Process
    private lateinit var reader: Thread

    init {
        File(System.getProperty("conf.dir")).copyRecursively(File(root, "conf"))
        setParams(mapOf("port" to port.toString()) + params)
    }

    val out: String get() = output.toString()

    fun setParams(params: Map<String, String>) {
        val webXml = File(root, "conf/web.xml")
        var xml = webXml.readText()
        for ((k, v) in params) {
            val p = Regex("(<param-name>$k</param-name>\\s*<param-value>)[^<]*(</param-value>)")
            xml = if (p.containsMatchIn(xml)) p.replace(xml) { it.groupValues[1] + v + it.groupValues[2] }
            else xml.replace("</web-app>", "<context-param><param-name>$k</param-name><param-value>$v</param-value></context-param></web-app>")
        }
        webXml.writeText(xml)
    }

    /** A program of the jar, run in the root, with stdout and stderr merged. */
    fun java(mainClass: String, vararg args: String): ProcessBuilder =
        ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-DEnableMddOtherCpu=true",
            "-cp", File(System.getProperty("dist.dir"), "lib").path + "/*", mainClass) + args)
            .directory(root).redirectErrorStream(true)

    fun start(): OlapProcess {
        process = java("kd.bos.olap.server.OlapWebServerMain").start()
        reader = Thread {
            // close() destroys the process, which closes this stream under the reader.
            runCatching { process.inputStream.bufferedReader().forEachLine { output.append(it).append('\n') } }
        }
        reader.isDaemon = true
        reader.start()
        val deadline = System.currentTimeMillis() + 60_000
        while (!out.contains(" started (in ")) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "server did not start:\n$out" }
            Thread.sleep(50)
        }
        return this
    }

    /** Sends SIGTERM; unlike Process.destroy() this keeps reading what the process prints while it stops. */
    fun terminate() {
        process.toHandle().destroy()
    }

    /** Waits for the process to end and gives its exit code. */
    fun waitFor(seconds: Long = 30): Int {
        check(process.waitFor(seconds, TimeUnit.SECONDS)) { "server did not stop:\n$out" }
        reader.join(5000)
        return process.exitValue()
    }

    fun request(method: String, path: String, body: ByteArray? = null, headers: Map<String, String> = emptyMap()): Response {
        val b = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(60))
            .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body))
        headers.forEach { (k, v) -> b.header(k, v) }
        val r = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray())
        return Response(r.statusCode(), r.body(), r.headers().map())
    }

    /** A POST to the client API context, `/bos-olap-webserver<path>`. */
    fun post(path: String, body: String? = null, headers: Map<String, String> = emptyMap(), type: String = "application/json") =
        request("POST", "/bos-olap-webserver$path", body?.toByteArray(), mapOf("Content-Type" to type) + headers)

    /** Sets the admin password on a fresh root and gives the admin's Basic authorization. */
    fun setAdminPassword(password: String = ADMIN_PASSWORD): String {
        val r = post("/account/setAdminPassword", headers = mapOf("password" to password), type = "text/plain")
        check(r.status == 200) { r.text }
        return basic("admin", password)
    }

    override fun close() {
        if (::process.isInitialized && process.isAlive) {
            process.destroy()
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
        }
        root.deleteRecursively()
    }

    class Response(val status: Int, val bytes: ByteArray, val headers: Map<String, List<String>>) {
        val text: String get() = String(bytes, Charsets.UTF_8)
        override fun toString() = "$status $text"
    }

    companion object {
        const val ADMIN_PASSWORD = "Adm1n#pass"
        private val client: HttpClient = HttpClient.newHttpClient()

        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        fun basic(user: String, password: String) =
            "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
    }
}

/** One server shared by the tests that need no special setup: TCP on and the transaction log enabled. */
object Shared {
    val tcpPort = OlapProcess.freePort()
    val server: OlapProcess by lazy {
        OlapProcess(mapOf("tcpPort" to tcpPort.toString(), "TransactionLogEnabled" to "true")).start().also {
            Runtime.getRuntime().addShutdownHook(Thread(it::close))
        }
    }
    /** The admin's Basic authorization. */
    val admin: String by lazy { server.setAdminPassword() }
}
