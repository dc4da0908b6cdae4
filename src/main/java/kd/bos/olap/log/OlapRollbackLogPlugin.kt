/*
 * Keeps one append-only rollback.log in each cube directory and adds a line to it for each
 * positive rollback ID. The workspace plugin builds a CubeRollbackLogPlugin per cube on demand
 * through getOrCreateCubePlugin. Both levels report the same class object as their key. Each cube
 * plugin opens its file on first use and closes it only if it was opened.
 */
package kd.bos.olap.log

import java.io.Closeable
import java.io.FileOutputStream

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.TimeUtil
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class OlapRollbackLogPlugin(private val rootPath: String, pluginContext: OlapWorkspacePluginContext) :
    OlapWorkspaceBasicPlugin<OlapRollbackLogPlugin.CubeRollbackLogPlugin>(pluginContext, true) {
    companion object {
        const val rollbackLogName = "rollback.log"
        private val pluginKey: Class<OlapRollbackLogPlugin> = OlapRollbackLogPlugin::class.java
    }

    override fun getCubePluginKey(): Any = pluginKey

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeRollbackLogPlugin {
        val cubePath = Paths.get(rootPath, context.cubeName)
        // The cube folder must already exist under rootPath; if it is missing, an IOException is
        // thrown and no folder is created.
        if (!cubePath.toFile().exists()) {
            throw Res.getIOException(Res.olapRollbackLogPluginException_1)
        }
        return CubeRollbackLogPlugin(context, Paths.get(cubePath.toString(), rollbackLogName).toString())
    }

    fun write(cubeName: String, rollbackID: Long) {
        // Zero and negative IDs are dropped without creating the cube plugin.
        if (rollbackID > 0) {
            val plugin = getOrCreateCubePlugin(cubeName)
            plugin?.write(rollbackID)
        }
    }

    class CubeRollbackLogPlugin(pluginContext: CubeWorkspacePluginContext, private val logPath: String) :
        CubeWorkspacePlugin(pluginContext), Closeable {
        override val key: Any
            get() = pluginKey
        /**
         * The file is opened on first write in append mode, so earlier lines are kept, and a cube
         * that is never written to never gets the file.
         */
        private val output = lazy { FileOutputStream(Paths.toFile(logPath), true) }

        @Synchronized
        fun write(rollbackID: Long) {
            output.value.write("$rollbackID#${TimeUtil.toDateString(System.currentTimeMillis(), TimeUtil.timeSdf)}\n".toByteArray())
        }

        override fun close() {
            // Checking isInitialized avoids creating the file only to close it.
            if (output.isInitialized())
                output.value.close()
        }
    }
}
