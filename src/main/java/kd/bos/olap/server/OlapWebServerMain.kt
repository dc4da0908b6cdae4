/*
 * Starts the server process: main rejects unsupported JVMs and CPU architectures, then startServer
 * rewrites older config files (shiro.ini users, mdd.ini, mdd.xml, web.xml), loads settings from
 * web.xml, builds a Jetty server with two web app contexts and a websocket endpoint, and starts it
 * plus an optional TCP server. The ServerHost returned is kept in currentServer while main blocks
 * on join until Jetty stops. The upgrade steps run before initConfigItems and context setup
 * because upgradeShiroIni can rewrite web.xml, which is read afterwards. Any throwable while
 * starting the servers exits with status 1.
 */
package kd.bos.olap.server

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.logTrace.OlapTraceServer
import kd.bos.olap.server.security.ssl.HttpServerBuilder
import kd.bos.olap.server.tcp.OlapTcpServer
import kd.bos.olap.tools.IniWriter
import kd.bos.olap.tools.KillHandler
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.TimeUtil
import kd.bos.security.config.Ini

import kotlin.system.exitProcess
import kotlin.text.Charsets

import org.eclipse.jetty.http.HttpGenerator
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.ContextHandlerCollection
import org.eclipse.jetty.webapp.WebAppContext
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer

object OlapWebServerMain {
    /**
     * Resolved once when the object initializes; every config, webapp and ini path below derives
     * from it.
     */
    private val olapPaths = OlapPaths.current

    @JvmStatic
    fun main(args: Array<String>) {
        // Runs first, so an unsupported platform exits with status 1 before any file is read or
        // rewritten.
        checkEnvironment()
        // Captured before startServer, so the reported elapsed time includes the config upgrades
        // as well as server start.
        val time = System.currentTimeMillis()
        val msgServerStarting = "Kingdee MDD Server Starting, current time: " + LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        println(msgServerStarting)
        val server = startServer()
        // Exposes the running host, whose stop ends both servers, to code in the same module.
        currentServer = server
        val msgServerStarted = String.format(
            "Kingdee MDD Server started (in %s ms),%s", System.currentTimeMillis() - time, TimeUtil.toDateString(
                time, TimeUtil.timeSdf
            )
        )
        println(msgServerStarted)
        println(DIVISION_LINE)
        // Blocks the main thread until Jetty stops; the TCP server is not joined.
        server.join()
    }

    private fun checkEnvironment() {
        checkJDK()
        checkCPU()
    }

    private fun checkJDK() {
        val arch = System.getProperty("java.vm.name")
        // A substring match on the VM name, so "OpenJDK 64-Bit Server VM" passes; the !! throws if
        // the property is absent.
        if (!arch!!.contains("64-Bit")) {
            val msgNotJDK64 = "current arch is:" + arch + "，not is JDK-64Bit"
            println(msgNotJDK64)
            exitProcess(1)
        }
    }

    private fun checkCPU() {
        // Architectures outside isUnaligned's list are refused unless the system property
        // EnableMddOtherCpu is exactly "true", e.g. -DEnableMddOtherCpu=true on aarch64.
        if (!isUnaligned() && System.getProperty("EnableMddOtherCpu") != "true") {
            val msgNotSupportCPU = Res.cpuNotSupportException
            println(msgNotSupportCPU)
            exitProcess(1)
        }
    }

    private fun isUnaligned(): Boolean {
        val arch = System.getProperty("os.arch")
        // Exact comparisons on os.arch, so a null or any other name such as "aarch64" yields
        // false.
        return arch == "i386" || arch == "x86" || arch == "amd64" || arch == "x86_64" || arch == "ppc64" || arch == "ppc64le"
    }

    private val DIVISION_LINE =
        "=============================================================================================="

    private fun startServer(): ServerHost {
        // Config upgrades run before initConfigItems, because upgradeShiroIni may rewrite web.xml,
        // which is then parsed for settings and used as the first context's descriptor.
        upgradeShiroIni()
        upgradeMddIni()
        KillHandler.registerSignal("TERM")
        System.setProperty("file.encoding", "utf8")
        val configItems = initConfigItems()
        val port = configItems.portConfigItem.value
        val msgServerPort = "Server port    : $port"
        println(msgServerPort)
        // The resolved port is also published as the system property serviceport.
        System.setProperty("serviceport", port.toString())
        val server = HttpServerBuilder.build(configItems, port, HttpServerBuilder.getHttpsConf(olapPaths.conf, configItems))
        val rootPath: String = olapPaths.root
        val msgRuntimePath = "Runtime path   : " + rootPath
        println(msgRuntimePath)
        val contexts = ContextHandlerCollection()
        val context = WebAppContext()
        // Makes a failed deployment throw out of server.start(), so the catch below exits instead
        // of leaving a server with a dead context.
        context.setThrowUnavailableOnStartupException(true)
        val configPath: String = olapPaths.conf
        val msgConfigPath = "Config path    : " + configPath
        println(msgConfigPath)
        val webappPath = olapPaths.webapp
        val msgWebAppPath = "Webapp path    : $webappPath"
        println(msgWebAppPath)
        context.descriptor = olapPaths.webXml
        context.resourceBase = webappPath
        context.contextPath = "/bos-olap-webserver"
        // Classes are looked up in the server classpath before the webapp's own.
        context.isParentLoaderPriority = true
        contexts.addHandler(context)
        val olapAuthContext = WebAppContext()
        olapAuthContext.setThrowUnavailableOnStartupException(true)
        olapAuthContext.setInitParameter("mddConfigLocations", "file://" + olapPaths.mddIni)
        olapAuthContext.descriptor = olapPaths.mddXml
        olapAuthContext.resourceBase = webappPath
        // Both contexts share one resource base and differ only in descriptor, init parameter and
        // context path.
        olapAuthContext.contextPath = "/mdd"
        olapAuthContext.isParentLoaderPriority = true
        contexts.addHandler(olapAuthContext)
        server.handler = contexts
        // The websocket container is attached to the first context only, so the OlapTraceServer
        // endpoint lives under /bos-olap-webserver.
        val wscontainer = WebSocketServerContainerInitializer.initialize(context)
        wscontainer.addEndpoint(OlapTraceServer::class.java)
        try {
            server.start()
            // Set after start; it replaces the version string Jetty puts in generated headers.
            HttpGenerator.setJettyVersion("Kingdee MDD")
            // The TCP server starts only after Jetty is up; if it throws, the catch still exits
            // the whole process.
            return ServerHost(server, createTcpServer(configItems))
        } catch (t: Throwable) {
            println("Mdd service startup failed.")
            t.printStackTrace()
            println(DIVISION_LINE)
            // exitProcess never returns, which lets the function compile without a return here.
            exitProcess(1)
        }
    }

    private fun createTcpServer(configItems: WebOlapConfigItemCollection): OlapTcpServer? {
        val tcpPort: Int = configItems.tcpPortConfigItem.value
        // A zero or negative tcpPort disables the TCP server; null is returned and ServerHost.stop
        // skips it.
        if (tcpPort > 0) {
            val maxConnSize: Int = configItems.maxConnectSizeConfigItem.value
            val readIdleTime = configItems.readerIdleTimeConfigItem.value.toLong()
            val tcpServer = OlapTcpServer(HttpOlapServer.current, tcpPort, maxConnSize, readIdleTime)
            tcpServer.start()
            return tcpServer
        }
        return null
    }


    private fun initConfigItems(): WebOlapConfigItemCollection {
        val configItems = WebOlapConfigItemCollection()
        // Each item is looked up in the web.xml pairs by its own name, so a setting is only
        // changed when web.xml carries that key.
        val configPairs = XmlTool.getConfigPairs(olapPaths.webXml)
        configItems.apply {
            this.tcpPortConfigItem.update(configPairs[this.tcpPortConfigItem.name])
            this.maxConnectSizeConfigItem.update(configPairs[this.maxConnectSizeConfigItem.name])
            this.readerIdleTimeConfigItem.update(configPairs[this.readerIdleTimeConfigItem.name])
            this.portConfigItem.update(configPairs[this.portConfigItem.name])
            this.httpsEnabledConfigItem.update(configPairs[this.httpsEnabledConfigItem.name])
            this.httpsModeConfigItem.update(configPairs[this.httpsModeConfigItem.name])
            this.keyStorePathConfigItem.update(configPairs[this.keyStorePathConfigItem.name])
            this.keyStorePasswordConfigItem.update(configPairs[this.keyStorePasswordConfigItem.name])
            this.jettyMaxThreadsConfigItem.update(configPairs[this.jettyMaxThreadsConfigItem.name])
            this.jettyIdleTimeoutConfigItem.update(configPairs[this.jettyIdleTimeoutConfigItem.name])
        }
        return configItems
    }

    /**
     * Holds Jetty and the optional TCP server so they can be stopped together, Jetty first.
     */
    class ServerHost(private val jetty: Server, private val netty: OlapTcpServer?) {
        fun join() {
            jetty.join()
        }

        fun stop() {
            jetty.stop()
            netty?.close()
        }
    }

    private fun upgradeShiroIni() {
        // isChange tracks whether anything differs, so shiro.ini is rewritten only when needed.
        val ini = Ini.read(olapPaths.shiroIni)
        var isChange = false
        var hasAutoProxy = false
        var hasAutoBackup = false
        // A main section marks the old layout: the shiro block is stripped from web.xml and the
        // main and urls sections are dropped.
        if (ini.containsKey("main")) {
            upgradeWebXML()
            ini.removeSection("main")
            ini.removeSection("urls")
            isChange = true
        }
        // Adds an empty salts section so the per-user salts written below have a home.
        if (!ini.containsKey("salts")) {
            ini["salts"] = Ini.Section("salts")
            isChange = true
        }
        val users = ini.getSection("users")
        val salts = ini.getSection("salts")
        users.forEach { entry ->
            val values = entry.value.split(",", limit = 2)
            val hashPassword = values[0]
            // Only admin with an empty value is skipped; any other entry whose first field is not
            // 256 characters long gets a fresh salt, stored in salts under the same key, and an
            // encrypted value replacing that field.
            if (!hashPassword.isEmpty() || entry.key != "admin") {
                if (hashPassword.length != 256) {
                    isChange = true
                    val salt = OlapSecurityManager.generateUUIDString()
                    val encryptedPassword: String = OlapSecurityManager.getEncryptedPassword(
                        entry.key, hashPassword, salt
                    )
                    salts[entry.key] = salt
                    if (values.size >= 2) {
                        entry.setValue("$encryptedPassword," + values[1])
                    } else {
                        entry.setValue(encryptedPassword)
                    }
                }
            }
            // autoProxy and autoBackup are dropped only when their stored value equals a fixed
            // string; removal waits until forEach finishes rather than changing users
            // mid-iteration.
            if (entry.key == "autoProxy" && hashPassword == "e2ad1c4b7fc46c0184ed57312b15dd3cd3216e6222540abec4b56f92de1a9ace719079f14297eb4ca4b828b2de4d2f88a8bc35f7e6ff930ea18ddffa1abc94f2") {
                hasAutoProxy = true
                isChange = true
            }
            if (entry.key == "autoBackup" && hashPassword == "633144eab000150c4db99a7468d8e1864fe4b5a6813d27fe712bd0edf00068e939e56584cae06468cf8f3e33c3f1ff576cefd2f25dfa11bc49ec1e6a43675098") {
                hasAutoBackup = true
                isChange = true
            }
        }
        if (hasAutoProxy) {
            users.remove("autoProxy")
            println("The autoProxy user has been deleted.")
        }
        if (hasAutoBackup) {
            users.remove("autoBackup")
            println("The autoBackup user has been deleted.")
        }
        // Written back only if a section, salt, password or user changed.
        if (isChange) {
            IniWriter.save(ini, olapPaths.shiroIni)
        }
    }

    private fun upgradeMddIni() {
        // mdd.ini is deleted when its main section lacks mddRealm; require throws if the delete
        // fails, which aborts startup.
        val mddIniFilePath = Paths.get(olapPaths.conf, "mdd.ini").toString()
        val mddIniFile = Paths.toFile(mddIniFilePath)
        if (mddIniFile.exists()) {
            val ini = Ini.read(mddIniFilePath)
            val mainSection = ini.getSection("main")
            if (!mainSection.containsKey("mddRealm")) {
                require(mddIniFile.delete())
            }
        }
        val mddXmlFilePath = Paths.get(olapPaths.conf, "mdd.xml").toAbsolutePath().toString()
        val mddXmlFile = Paths.toFile(mddXmlFilePath)
        if (mddXmlFile.exists()) {
            var isContainsMddFilter = false
            // mdd.xml is kept only if some line contains MddFilter; the scan stops at the first
            // match, otherwise the file is deleted.
            InputStreamReader(Paths.createInputStream(mddXmlFile), Charsets.UTF_8).use { reader ->
                for (line in reader.readLines()) {
                    if (line.contains("MddFilter")) {
                        isContainsMddFilter = true
                        break
                    }
                }
            }
            if (!isContainsMddFilter) {
                require(mddXmlFile.delete())
            }
        }
    }

    private fun upgradeWebXML() {
        // Must equal a whole line exactly, including the four leading spaces.
        val shiroConfigStart = "    <!-- shiro config start-->"
        val originStr = "    <!-- shiro config start-->\n" +
                "    <listener>\n" +
                "        <listener-class>org.apache.shiro.web.env.EnvironmentLoaderListener</listener-class>\n" +
                "    </listener>\n" +
                "    <filter>\n" +
                "        <filter-name>ShiroFilter</filter-name>\n" +
                "        <filter-class>org.apache.shiro.web.servlet.ShiroFilter</filter-class>\n" +
                "    </filter>\n" +
                "    <filter-mapping>\n" +
                "        <filter-name>ShiroFilter</filter-name>\n" +
                "        <url-pattern>/*</url-pattern>\n" +
                "    </filter-mapping>\n" +
                "    <!-- shiro config end -->"
        val sb = StringBuilder()
        var needUpgrade = false
        InputStreamReader(FileInputStream(Paths.toFile(olapPaths.webXml)), Charsets.UTF_8).use { reader ->
            val lines = reader.readLines()
            val iterator = lines.iterator()
            var line: String? = null
            while (iterator.hasNext()) {
                line = iterator.next()
                // Once the start marker is seen, it and up to 12 more lines are consumed and never
                // copied into sb. A shorter file simply ends the block early.
                if (line == shiroConfigStart) {
                    // the start marker plus the following 12 lines form the old shiro block
                    val checkString = StringBuilder().apply {
                        appendLine(line)
                        var i = 12
                        while (--i >= 0 && iterator.hasNext()) {
                            line = iterator.next()
                            appendLine(line)
                        }
                    }
                    // CR and LF are stripped from both sides, so a web.xml saved with CRLF endings
                    // still matches the block.
                    if (checkString.toString().replace("\r", "").replace("\n", "") == originStr.replace("\r", "")
                            .replace("\n", "")
                    ) {
                        needUpgrade = true
                    }
                } else {
                    // appendLine writes "\n", so a rewritten web.xml ends up with LF line endings
                    // whatever it had before.
                    sb.appendLine(line)
                }
            }
        }
        if (needUpgrade) {
            // The new content goes to a sibling .tmp file first; then the original is deleted and
            // the temp file renamed into its place.
            val tmpWebXml = olapPaths.webXml + ".tmp"
            OutputStreamWriter(FileOutputStream(Paths.toFile(tmpWebXml)), Charsets.UTF_8).use { writer ->
                writer.write(sb.toString())
                writer.flush()
            }
            Paths.toFile(olapPaths.webXml).delete()
            Paths.toFile(tmpWebXml).renameTo(Paths.toFile(olapPaths.webXml))
        }
    }

    /**
     * Null until main stores the host returned by startServer.
     */
    internal var currentServer: ServerHost? = null

}
