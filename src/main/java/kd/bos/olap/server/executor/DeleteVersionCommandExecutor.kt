/*
 * Deletes a partition version folder under the server root, named by the versionKey request
 * property. After canonicalisation, the resolved folder must lie strictly inside the root. Keys
 * that climb out with ".." or that resolve to the root itself are therefore rejected before
 * anything is deleted.
 */
package kd.bos.olap.server.executor

import java.io.File

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths

/**
 * 删除模型分区文件夹
 */
class DeleteVersionCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
        AbstractCommandExecutor(currentServer, olapAgency) {

    override val commandStr: String get() {
        return "{\"type\":\"deleteVersion.v1\"}"
    }

    override val action: String get() {
        return "olap:deleteVersion"
    }

    override fun executeCore(): String {
        val rootPath = currentServer.rootPath
        val versionKey = olapAgency.request.getProperty("versionKey")
        val versionPath = Paths.get(rootPath, versionKey).toString()
        val versionDir = Paths.toFile(versionPath)
        // require throws IllegalArgumentException when the folder is not strictly below the root.
        require(isInsideRoot(rootPath.toString(), versionDir))

        // A missing folder is reported with its name instead of being ignored.
        if (!versionDir.exists()) {
            throw Res.getRuntimeException(Res.httpDeleteVersionCommandExecutorException_1, versionDir.name)
        } else {
            FileTool.deleteDir(versionDir)
        }
        return true.toString()
    }

    /**
     * Canonical paths resolve ".." and symlinks. Path.startsWith compares whole name elements, so
     * root "/data" does not match "/data2/x".
     */
    private fun isInsideRoot(root: String, file: File): Boolean {
        val rootDir = File(root).canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target != rootDir && target.startsWith(rootDir)
    }
}
