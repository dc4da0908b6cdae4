/*
 * Holds the web server's settings as typed config items under one shared parent group and exposes
 * a name-keyed map of them that also takes in the items from OlapConfigItems. The get executor
 * returns the visible items from that map as JSON. The set executor checks the caller's role,
 * validates the new text, applies it through the item's update, returns the item as JSON and then
 * writes the value to the web XML file. Some items compute their values from other items
 * (databasePath from rootPath, Https_Mode from enableHttps), and two items run work when updated:
 * cancelling every session, or resizing the Jetty thread pool.
 */
package kd.bos.olap.common

import java.util.ResourceBundle

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.OlapPaths
import kd.bos.olap.server.security.ssl.HttpServerBuilder
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigBoolTypeItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigIntTypeItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigLongTypeItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigStringTypeItem
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.security.utils.SecurityUtils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WebOlapConfigItemCollection {
    internal val slowQueryTimeConfigItem = OlapConfigIntTypeItem("slowQueryTime", 1, min = 1, max = Int.MAX_VALUE, group = WebParentOlapConfigItem)
    internal val maxPerformanceLogHistoryConfigItem = OlapConfigIntTypeItem("maxPerformanceLogHistory", 30, min = 1, max = Int.MAX_VALUE, group = WebParentOlapConfigItem)
    internal val portConfigItem = OlapConfigIntTypeItem("port", 8080, min = 10, max = 65535, group = WebParentOlapConfigItem, editable = false)
    internal val rootPathConfigItem = OlapConfigStringTypeItem("rootPath", System.getProperty("user.dir"), group = WebParentOlapConfigItem, editable = false)
    /**
     * The lambda reads rootPath each time it runs, so a rootPath of "/opt/olap" yields
     * "/opt/olap/database".
     */
    internal val dataBasePathConfigItem = OlapConfigStringTypeItem("databasePath", group = WebParentOlapConfigItem, editable = false) {
        Paths.get(rootPathConfigItem.value, "database").toString()
    }
    internal val commandConfigItem = OlapConfigStringTypeItem("command", "", WebParentOlapConfigItem, false)
    internal val intervalConfigItem = OlapConfigIntTypeItem("interval", -1, 0, Int.MAX_VALUE, WebParentOlapConfigItem, false)
    internal val timeUnitConfigItem = OlapConfigStringTypeItem("timeUnit", "", WebParentOlapConfigItem, false)
    internal val commandsLogCleanDaysConfigItem = OlapConfigIntTypeItem("commandsLogCleanDays", 0, 0, Int.MAX_VALUE, group = WebParentOlapConfigItem)
    internal val autoMasterNodeConfigItem = OlapConfigBoolTypeItem("autoMasterNode", true, group = WebParentOlapConfigItem)
    internal val supportManageUsersConfigItem = OlapConfigBoolTypeItem("supportManageUsers", false, group = WebParentOlapConfigItem)
    /**
     * Only 0, 1 or 2 are accepted, and the Https_Mode lambda below turns them into a mode string.
     */
    internal val httpsEnabledConfigItem = OlapConfigIntTypeItem("enableHttps", 0, 0, 2, WebParentOlapConfigItem, false)
    internal val httpsModeConfigItem = OlapConfigStringTypeItem("Https_Mode", "http", group = WebParentOlapConfigItem) {
        // The result is null when enableHttps has no lastValue or holds a number outside the three
        // known cases; for example, enableHttps = 2 gives "http&https".
        if (httpsEnabledConfigItem.lastValue != null) {
            when (httpsEnabledConfigItem.value) {
                0 -> {
                    "http"
                }
                1 -> {
                    "https"
                }
                2 -> {
                    "http&https"
                }
                else -> {
                    null
                }
            }
        } else
            null
    }
    internal val keyStorePathConfigItem = OlapConfigStringTypeItem("Https_KeyStorePath", "keystore.p12", group = WebParentOlapConfigItem)
    internal val keyStorePasswordConfigItem = OlapConfigStringTypeItem("Https_KeyStorePassword", "keystore", group = WebParentOlapConfigItem)
    internal val pluginsConfigItem = OlapConfigStringTypeItem("plugins", "", group = WebParentOlapConfigItem, editable = false)
    /**
     * Unlike databasePath, this default is computed once, at construction, from rootPath's value
     * at that moment, so rootPath must be declared above it because Kotlin initializes properties
     * in declaration order; "/opt/olap" gives "/opt/olap/tempdb".
     */
    internal val tempFolderPathConfigItem = OlapConfigStringTypeItem("tempFolderPath", Paths.get(rootPathConfigItem.value, "tempdb").toAbsolutePath().toString(), group = WebParentOlapConfigItem)
    internal val tcpPortConfigItem = OlapConfigIntTypeItem("tcpPort", -1, min = 10, max = 65535, group = WebParentOlapConfigItem, editable = false)
    internal val maxConnectSizeConfigItem = OlapConfigIntTypeItem("maxConnectSize", 512, min = 1, max = 65535, group = WebParentOlapConfigItem, editable = false)
    internal val readerIdleTimeConfigItem = OlapConfigLongTypeItem("readerIdleTime", 15, min = 15, max = 65535, group = WebParentOlapConfigItem, editable = false)
    /**
     * An action-only item with no stored value, listed in the items map so that setConfigItem can
     * trigger it by name.
     */
    private val cancelAllRunningTaskConfigItem = CancelAllRunningTaskConfigItem
    internal val jettyMaxThreadsConfigItem: OlapConfigIntTypeItem = JettyMaxThreadsConfigItem
    internal val jettyIdleTimeoutConfigItem = OlapConfigLongTypeItem("jettyIdleTimeout", 30000, min = 0, max = 300000, group = WebParentOlapConfigItem, editable = false)


    /**
     * Root group for every item here: its name is empty, its updateCore does nothing, and its
     * resource bundle is whatever Res.currentBundle returns when read.
     */
    object WebParentOlapConfigItem : OlapConfigItem() {
        override val name: String get() = ""

        override fun updateCore(newValue: String?) {
        }

        override val res: ResourceBundle
            get() = Res.currentBundle
    }

    /**
     * Setting this item cancels all sessions held by the current HttpOlapServer, and any Throwable
     * is logged instead of being rethrown to the caller.
     */
    private object CancelAllRunningTaskConfigItem : OlapConfigItem(WebParentOlapConfigItem) {
        private val log: Logger = LoggerFactory.getLogger("userLog")
        override val name: String
            get() = "cancelAllRunningTask"

        override fun updateCore(newValue: String?) {
            // Only a positive integer triggers the cancel: "3" runs it, while "0", "-1", "abc" and
            // null do nothing.
            if (newValue?.toIntOrNull() != null && newValue.toInt() > 0) {
                log.info("cancel all task start")
                try {
                    HttpOlapServer.current.sessionContainer.cancelAll()
                    log.info("cancel all task end")
                } catch (t: Throwable) {
                    log.error("cancel all task error ${t.message}")
                }
            }
        }
    }

    /**
     * The lower bound is computed by a lambda as Jetty's leased thread count plus one, and the
     * upper bound is fixed at 1024.
     */
    private object JettyMaxThreadsConfigItem : OlapConfigIntTypeItem("jettyMaxThreads", 200,
            { HttpServerBuilder.getJettyMaxLeasedThreads() + 1 },
            1024, WebParentOlapConfigItem, editable = true) {
        override fun updateCore(newValue: String?) {
            // The base update runs first so that value already holds the new setting when it is
            // handed to the Jetty builder.
            super.updateCore(newValue)
            HttpServerBuilder.setJettyMaxThreads(value)
        }
    }

    /**
     * Read-only executor over the same map that the class builds in items.
     */
    class GetConfigItemsFunctionExecutor(private val items: Map<String, OlapConfigItem>) : PluginFunctionExecutor() {
        override val name: String
            get() = "getConfigItems"

        override val description: String
            get() = Res.getConfigItemsFunctionExecutor_description

        override fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, command: FunctionCommandInfo): ImmutablePropertyBag {
            // The local items hides the field; hidden items are dropped, and sorting by name makes
            // the output order stable.
            val items = this.items.values.filter { it.visible }.sortedBy { it.name }
            val result = PropertyBag()
            val jsonResult = JsonHelper.mapper.writeValueAsString(items)
            // The key "result" matches the single result item declared in functionInfo.
            result["result"] = jsonResult
            return result
        }

        override val functionInfo: FunctionInfo
            get() {
                return FunctionInfo(name, description, true, false).apply {
                    addResult(FunctionInfo.ResultItem("result", null, "json"))
                }
            }
    }

    class SetConfigItemFunctionExecutor(private val items: Map<String, OlapConfigItem>) : PluginFunctionExecutor() {
        override val name: String
            get() = "setConfigItem"

        override val description: String
            get() = Res.setConfigItemFunctionExecutor_description

        override fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, command: FunctionCommandInfo): ImmutablePropertyBag {
            // The role check comes before any parameter is read, so a caller without the admin
            // role learns nothing about which items exist.
            if (!SecurityUtils.getSubject().hasRole("admin")) {
                throw Res.getRuntimeException(Res.webOlapConfigItemsException_1)
            }
            val result = PropertyBag()
            val parameters = command.parameters
            // A missing or non-string name fails this cast before the lookup runs.
            val name = (parameters["name"] as String).toLowerCase()
            // A scan with a case-insensitive compare is used instead of a key lookup, so the match
            // works whatever case the map keys have; the first match wins.
            val targetItem = this.items.values.firstOrNull {
                name.equals(it.name, true)
            } ?: throw Res.getRuntimeException(Res.webOlapConfigItemsException_2)
            var newValue = parameters["userDefinedValue"] as String?
            if (newValue == null || newValue.isBlank()) {
                newValue = null
            } else {
                // A value must be a single line of at most 512 characters; for example, a
                // 513-character string is rejected before anything is changed.
                if (newValue.contains('\r') || newValue.contains('\n')) {
                    throw Res.getRuntimeException(Res.webOlapConfigItemsException_3)
                }
                if (newValue.length > 512) {
                    throw Res.getRuntimeException(Res.webOlapConfigItemsException_4)
                }
            }
            // The item is updated before the file is written, so if update throws, web.xml keeps
            // its old value.
            targetItem.update(newValue)
            val jsonResult = JsonHelper.mapper.writeValueAsString(targetItem)
            result["result"] = jsonResult
            // The value is stored under the item's own name, not under the lowercased name the
            // caller sent.
            XmlTool.addOrUpdateValue(OlapPaths.current.webXml, targetItem.name, newValue)
            return result
        }

        /**
         * Both declared parameters are strings, which matches the casts made in execute.
         */
        override val functionInfo: FunctionInfo
            get() {
                return FunctionInfo(name, description, true, false).apply {
                    addResult(FunctionInfo.ResultItem("result", null, "json"))
                    addParameter(FunctionInfo.ParameterItem("name", Res.webOlapConfigItems_1, "string"))
                    addParameter(FunctionInfo.ParameterItem("userDefinedValue", Res.webOlapConfigItems_2, "string"))
                }
            }
    }


    /**
     * Plain pass-throughs to the backing item's value, so reads and writes go through that item's
     * range rules.
     */
    internal var maxPerformanceLogHistory: Int
        get() = maxPerformanceLogHistoryConfigItem.value
        set(value) {
            maxPerformanceLogHistoryConfigItem.value = value
        }

    var dataBasePath: String
        get() = dataBasePathConfigItem.value
        set(value) {
            dataBasePathConfigItem.value = value
        }

    var command: String
        get() = commandConfigItem.value
        set(value) {
            commandConfigItem.value = value
        }

    internal var plugins: String
        get() = pluginsConfigItem.value
        set(value) {
            pluginsConfigItem.value = value
        }

    /**
     * Keys are item names; if two entries share a name, the later one replaces the earlier in the
     * HashMap. The parent group item is not in this list.
     */
    val items: Map<String, OlapConfigItem> =
        listOf<OlapConfigItem>(
            slowQueryTimeConfigItem,
            maxPerformanceLogHistoryConfigItem,
            autoMasterNodeConfigItem,
            rootPathConfigItem,
            dataBasePathConfigItem,
            commandConfigItem,
            intervalConfigItem,
            timeUnitConfigItem,
            commandsLogCleanDaysConfigItem,
            portConfigItem,
            tcpPortConfigItem,
            maxConnectSizeConfigItem,
            readerIdleTimeConfigItem,
            pluginsConfigItem,
            httpsEnabledConfigItem,
            httpsModeConfigItem,
            keyStorePathConfigItem,
            keyStorePasswordConfigItem,
            tempFolderPathConfigItem,
            cancelAllRunningTaskConfigItem,
            supportManageUsersConfigItem,
            jettyMaxThreadsConfigItem,
            jettyIdleTimeoutConfigItem
        ).associateByTo(HashMap<String, OlapConfigItem>()) { it.name }.also {
            // Items from OlapConfigItems are added last, so any of them sharing a name with a web
            // item replaces that web item in the map.
            it.putAll(OlapConfigItems.getItems())
        }

}
