/*
 * Reloads configuration values from web.xml whenever the workspace's collecting event fires. The
 * constructor records the file's modification time and subscribes to context.collecting. Each
 * event compares the current time with the stored one. Only on a change does it parse the file
 * into key/value pairs and push changed values into refresh-enabled items of the collection.
 * Errors are logged rather than propagated.
 */
package kd.bos.olap.schedule

import java.io.File
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.server.OlapPaths
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RefreshContextPlugin(context: OlapWorkspacePluginContext, private  val webOlapConfigItems: WebOlapConfigItemCollection)
    : OlapWorkspacePlugin(context) {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass.simpleName)
    private  val  webXmlFile: File = Paths.toFile(OlapPaths.current.webXml)
    /**
     * Because the time is taken at construction, the first event reloads nothing unless the file
     * has changed since then.
     */
    private var lastModified =  webXmlFile.lastModified()

    init {
        // Catching every Exception here keeps a bad file or failed read from propagating out of
        // the collecting event.
        context.collecting += { _, _ ->
            try {
                refreshContext()
            }catch (ex: Exception) {
                logger.error(ex.message, ex)
            }
        }
    }
    private fun refreshContext() {
        val modifyTime = webXmlFile.lastModified()
        if(lastModified != modifyTime) {
            // The stored time is updated before parsing, so if parsing throws, the same file is
            // not retried until it is modified again.
            lastModified = modifyTime
            val configPairs = XmlTool.getConfigPairs(webXmlFile.path)
            // Only keys already in the collection are looked at; extra keys in web.xml are
            // ignored.
            for (keyName in webOlapConfigItems.items.keys) {
                // newValue is null when the key is absent from web.xml; the item is then skipped.
                val newValue = configPairs[keyName]
                val olapConfigItem = webOlapConfigItems.items[keyName]
                if (olapConfigItem == null || newValue == null) {
                    logger.warn("web.xml not exist $keyName")
                    continue
                }
                if(olapConfigItem.refreshEnabled) {
                    val lastValue = olapConfigItem.lastValue
                    // An item is updated only when its value differs, and a failed update is
                    // logged without stopping the remaining keys.
                    if (olapConfigItem.lastValue != newValue) {
                        try {
                            olapConfigItem.update(newValue)
                            logger.info("web.xml had been updated $keyName:$lastValue -> $newValue")
                        } catch (e: Throwable) {
                            logger.error("web.xml update $keyName:$lastValue -> $newValue error", e)
                        }
                    }
                }
            }
        }
    }
}
