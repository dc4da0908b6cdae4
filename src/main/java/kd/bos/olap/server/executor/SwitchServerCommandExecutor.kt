/*
 * Switches the server to another version by copying the chosen version's upgrade.sh into a fresh
 * upgradeBin directory under the root path and running it with the requested version key. The key
 * is checked first, then the script is located, copied, made executable and started.
 */
package kd.bos.olap.server.executor

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.Version

/**
 * 切换olap版本：将对应版本的upgrade.sh复制到upgradeBin目录并执行
 */
 internal class SwitchServerCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr get() = """{"type":"switchServer.v1"}"""
    override val action get() = "olap:switchServer"

    override fun executeCore(): String {
        val versionKey = olapAgency.request.getProperty("versionKey")
        // The whole key must match: digits, a dot, digits, then one or more dot-separated word
        // groups, so "3.1.x" passes while "3.1" and "v3.1.x" fail.
        if (versionKey.isEmpty() || !Regex("^\\d+\\.\\d+(\\.\\w+)+").matches(versionKey)) {
            throw Res.getRuntimeException(Res.httpDeleteVersionCommandExecutorException_1, versionKey)
        }
        val rootPath = currentServer.rootPath
        val binPath = Paths.get(rootPath,"bin").toString()
        // The running version comes from the package's specification version and may be null or
        // empty.
        val currentVersion = javaClass.`package`.specificationVersion
        // With no running version the script is taken from bin/<versionKey>/upgrade.sh. If the
        // running version is newer than the key, the root bin/upgrade.sh is used. Otherwise it is
        // <versionKey>/bin/upgrade.sh under the root.
        val upgradePath = if (currentVersion.isNullOrEmpty()) Paths.get(binPath, versionKey, "upgrade.sh").toString()
        else if (Version.createVersion(currentVersion).compareTo(Version.createVersion(versionKey)) > 0) {
            Paths.get(binPath, "upgrade.sh").toString()
        } else {
            Paths.get(rootPath, versionKey, "bin", "upgrade.sh").toString()
        }
        var destinationDir = Paths.get(rootPath, "upgradeBin").toString()
        // upgradeBin is deleted and recreated, so only the script copied in this call is left
        // there.
        FileTool.deleteDir(Paths.toFile(destinationDir))
        FileTool.autoMakeDir(destinationDir)
        val upgradeFile = Paths.toFile(upgradePath)
        // A missing script is reported only after upgradeBin has already been emptied.
        if (!upgradeFile.exists()) {
            throw FileNotFoundException("File not found: ${upgradeFile.absolutePath}")
        }
        val targetPath = Paths.get(destinationDir, upgradeFile.name)
        FileInputStream(upgradeFile).use {
            Files.copy(it, targetPath, StandardCopyOption.REPLACE_EXISTING)
        }
        destinationDir = targetPath.toString()
        // The copy is given mode 755, and waitFor blocks until chmod finishes, before the script
        // is started.
        val processBuilder = ProcessBuilder("/bin/chmod", "755", destinationDir)
        processBuilder.start().waitFor()
        // The script is started with the version key as its argument and is not waited on, so
        // "true" means it was launched, not that it finished.
        Runtime.getRuntime().exec(arrayOf("sh", destinationDir, versionKey))
        return "true"
    }

}
