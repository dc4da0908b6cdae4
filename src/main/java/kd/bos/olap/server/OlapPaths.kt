/*
 * Works out the OLAP server's directory layout once, from the URL of this class's own resource.
 * Inside a jar, root is the user.dir directory and webapp sits beside the folder holding the jar.
 * Otherwise the code runs from a source workspace: user.dir is redirected to the project's out
 * folder, and its conf folder is seeded from src/main/conf. The derived paths are built on root
 * and conf. Several config files are created on first access by copying a bundled /conf resource.
 */
package kd.bos.olap.server

import java.io.BufferedReader
import java.io.CharArrayWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.InputStream
import java.net.URLDecoder

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths

abstract class OlapPaths {

    abstract val root: String

    abstract val isDebug: Boolean

    abstract val webapp: String

    abstract val conf: String

    open val olapLogs: String get() = Paths.get(root, "olaplogs").toString()

    open val database: String get() = Paths.get(root, "database").toString()

    open val backup: String get() = Paths.get(root, "backup").toString()

    open val webXml: String get() = Paths.get(conf, "web.xml").toString()

    /**
     * Getters that go through getOrCreateConfFile write the file to disk the first time it is
     * missing, so reading them has side effects.
     */
    open val mddXml: String get() = getOrCreateConfFile(conf, "mdd.xml").absolutePath

    open val replicationXmlFile: File get() = getOrCreateConfFile(conf, "replication.xml")

    open val ruleListFile: File get() = getOrCreateConfFile(conf, "ruleList.json")

    open val shiroIni: String get() = Paths.get(conf, "shiro.ini").toString()

    open val mddIni: String get() = getOrCreateConfFile(conf, "mdd.ini").absolutePath

    private class RuntimePaths(private val verPath: String) : OlapPaths() {
        /**
         * Stored once at construction, unlike DebugPaths.root, which is recomputed on each read.
         */
        override val root: String = System.getProperty("user.dir")

        override val isDebug: Boolean get() = false

        override val webapp: String get() = Paths.get(verPath, "webapp").toString()

        override val conf: String get() = Paths.get(root, "conf").toString()
    }

    private class DebugPaths(private val projectPath: String) : OlapPaths() {
        override val root: String get() = Paths.get(projectPath, "out").toString()

        override val isDebug: Boolean get() = true

        override val webapp: String get() = Paths.get(projectPath, "src", "main", "webapp").toString()

        override val conf: String get() = Paths.get(root, "conf").toString()

        /**
         * Copies each top-level entry of src/main/conf only when that name is missing in the
         * runtime conf, so edited runtime copies survive restarts. mkdir does not create parents,
         * so the out folder must already exist.
         */
        fun copyConfToRuntime() {
            val source = Paths.get(projectPath, "src", "main", "conf").toFile()
            val target = Paths.toFile(conf)
            if (!target.exists())
                target.mkdir()
            if (!source.exists()) {
                throw RuntimeException("not find config.")
            }

            source.listFiles()?.forEach {
                val targetFile = Paths.get(target.toString(), it.name).toFile()
                if (!targetFile.exists()) {
                    it.copyTo(targetFile)
                }
            }
        }
    }

    companion object {
        /**
         * Evaluated once when the companion is first used. A resource URL without
         * /bos-olap-webserver stops startup with an exception.
         */
        val current: OlapPaths = run {
            val projectName = "bos-olap-webserver"
            val resUrl = URLDecoder.decode(javaClass.getResource("").toString(), "utf-8")
            val index = resUrl.indexOf("/$projectName")
            if (index == -1) {
                println("Error path :$resUrl")
                throw RuntimeException(Res.olapWebServerMainException_1)
            } else if (resUrl.startsWith("jar:")) {
                // Offset 9 skips the nine characters of jar:file:, and the slice ends before the
                // project name. Its parent becomes verPath, the folder that holds webapp.
                val jarDir = resUrl.substring(9, index)
                val verPath = Paths.get(compatibilityStr(jarDir)).parent.toString()
                RuntimePaths(verPath)
            } else {
                // Offset 5 skips file:, leaving the workspace folder that contains the project
                // directory.
                val workspacePath = resUrl.substring(5, index)
                val projectPath = Paths.get(compatibilityStr(workspacePath), projectName).toString()
                val paths = DebugPaths(projectPath)
                // Runs before copyConfToRuntime, so later readers of user.dir see the out folder
                // as the working directory.
                System.setProperty("user.dir", paths.root)
                paths.copyConfToRuntime()
                println("The service is debug mode.")
                paths
            }
        }

        // Drops the leading character of the path when it does not match the first character of user.dir.
        private fun compatibilityStr(value:String) : String {
            var tValue = value
            System.getProperty("user.dir").let {
                // Example: for /C:/work with user.dir starting with C, the first characters
                // differ, so the result is C:/work.
                if(it.isNotEmpty() && it[0]!= value[0])
                {
                    tValue = tValue.substring(1)
                }
            }
            return tValue
        }

        private fun getOrCreateConfFile(conf: String, fileName: String): File {
            val filePath = Paths.get(conf, fileName).toString()
            val file = Paths.toFile(filePath)
            if (!file.exists()) {
                // Streams the bundled resource of the same name into the new file.
                javaClass.getResourceAsStream("/conf/$fileName").use { it.inputStreamToFile(filePath) }
                // Only debug mode rewrites the copied file so that enableWriteDisk becomes false.
                // Files without that exact tag are rewritten with the same content.
                if (current is DebugPaths) {
                    val sourceStr = "<enableWriteDisk>true</enableWriteDisk>"
                    val targetStr = "<enableWriteDisk>false</enableWriteDisk>"
                    changeDebugConfig(file, sourceStr, targetStr)
                }
            }
            // Throws IllegalArgumentException if the file still does not exist after the copy.
            require(file.exists())
            return file
        }

        /**
         * Reads the whole file into memory before reopening it, because FileWriter truncates the
         * file on open. Every line is rewritten ending with a newline character, whatever line
         * endings the original used.
         */
        private fun changeDebugConfig(sourceFile: File, sourceStr: String, targetStr: String) {
            CharArrayWriter().use { caw ->
                BufferedReader(FileReader(sourceFile)).use { reader ->
                    var s: String? = reader.readLine()
                    while (s != null) {
                        s = s.replace(sourceStr, targetStr)
                        caw.write(s)
                        caw.append('\n')
                        s = reader.readLine()
                    }
                }

                FileWriter(sourceFile).use {
                    caw.writeTo(it)
                }
            }
        }

        /**
         * Copies in 4096-byte chunks until read returns -1. createNewFile does nothing if the file
         * already exists, and FileOutputStream truncates it in either case.
         */
        private fun InputStream.inputStreamToFile(targetPath: String) {
            val targetFile = Paths.toFile(targetPath)
            targetFile.createNewFile()
            FileOutputStream(targetFile).use { inStream ->
                val buffer = ByteArray(4096)
                var count = this.read(buffer)
                while (count >= 0) {
                    inStream.write(buffer, 0, count)
                    count = this.read(buffer)
                }
            }
        }
    }
}
