/*
 * Builds workspace plugin instances from a comma-separated list of class names by loading each
 * class reflectively and calling either its (context, Map) constructor or its (context)
 * constructor. getPlugins splits the list and keeps each non-null result of getPlugin. getPlugin
 * returns null for blank entries, entries starting with "//", and any loading failure, so one bad
 * entry is printed and logged without stopping the rest. The Map given to plugins is a WrapMap
 * over the servlet context, so a plugin reads its properties through get from servlet init
 * parameters named "plugin-<key>".
 */
package kd.bos.olap.server

import java.lang.reflect.Constructor

import javax.servlet.ServletContext

import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

import org.slf4j.LoggerFactory

class PluginLoader {

    private val logger = LoggerFactory.getLogger(this.javaClass)

    fun getPlugins(pluginStrings: String, pluginContext: OlapWorkspacePluginContext, servletContext: ServletContext): Array<OlapWorkspacePlugin> {
        // A blank list returns an empty array before any WrapMap is created.
        if (pluginStrings.isBlank()) {
            return arrayOf()
        }
        // Entries are not trimmed, so any spaces around a comma stay part of the class name passed
        // to Class.forName.
        val classNames = pluginStrings.split(',')
        val plugins = mutableListOf<OlapWorkspacePlugin>()
        // One WrapMap is created here and passed to every plugin in the list.
        val properties = WrapMap(servletContext)
        for (c in classNames) {
            val plugin = getPlugin(c, pluginContext, properties)
            if (plugin != null)
                plugins.add(plugin)
        }
        return plugins.toTypedArray()
    }

    private fun getPlugin(pluginClassName: String, pluginContext: OlapWorkspacePluginContext, properties: Map<String, String>): OlapWorkspacePlugin? {
        try {
            if (pluginClassName.isBlank()) {
                return null
            }

            // entries prefixed with "//" are disabled
            if (pluginClassName.startsWith("//")) {
                println("plugin disabled: "+ pluginClassName.substring(2))
                return null
            }
            val pluginClass = Class.forName(pluginClassName)
            // Only public constructors are returned, and the first match of each shape in this
            // order is kept.
            val ctrItems = pluginClass.constructors
            var propertiesCtr: Constructor<*>? = null
            var contextCtr: Constructor<*>? = null
            var plugin: Any? = null
            for (ctr in ctrItems) {
                if (propertiesCtr == null && isPropertiesCtr(ctr)) {
                    propertiesCtr = ctr
                    // The continue stops a constructor that is already taken as the properties
                    // constructor from also being tested as the context constructor.
                    continue
                }
                if (contextCtr == null && isContextCtr(ctr)) {
                    contextCtr = ctr
                }
            }
            // When a class has both shapes, the (context, Map) constructor wins.
            if (propertiesCtr != null) {
                plugin = propertiesCtr.newInstance(pluginContext, properties)
            } else if (contextCtr != null) {
                plugin = contextCtr.newInstance(pluginContext)
            }
            when (plugin) {
                // This exception is thrown inside the try, so the catch below reports it and the
                // method returns null.
                null -> throw RuntimeException("not found constructor.(context: OlapWorkspacePluginContext,properties : Map<string,string>) or (context: OlapWorkspacePluginContext)")
                is OlapWorkspacePlugin -> return plugin.also { println("plugin enabled : "+pluginClassName) }
                else -> {
                    throw RuntimeException(pluginClassName + " not is OlapWorkspacePlugin.")
                }
            }
        } catch (classNotFound: ClassNotFoundException) {
            // Class.forName throws this when the named class is not on the classpath.
            println("plugin error   : "+pluginClassName+" . not found jar file.")
            logger.warn("Loading plugin $pluginClassName error:", classNotFound)
        } catch (ex: Exception) {
            println("plugin error   : "+pluginClassName+" , " + (ex.message))
            logger.warn("Loading plugin $pluginClassName error:", ex)
        }
        return null
    }

    private fun isPropertiesCtr(ctr: Constructor<*>): Boolean {
        val pt = ctr.parameterTypes
        // The declared type must be exactly Map (java.util.Map), so a constructor declared with
        // HashMap does not match; Kotlin's Map<String, String> does.
        return pt.size == 2 && pt[0] == OlapWorkspacePluginContext::class.java && pt[1] == Map::class.java
    }

    private fun isContextCtr(ctr: Constructor<*>): Boolean {
        val pt = ctr.parameterTypes
        return pt.size == 1 && pt[0] == OlapWorkspacePluginContext::class.java
    }

    // read-only view that resolves keys to "plugin-<key>" servlet init parameters
    private class WrapMap(private val servletContext: ServletContext) : Map<String, String> {

        override val size: Int
            get() {
                throw NotImplementedError()
            }
        override val entries: Set<Map.Entry<String, String>>
            get() {
                throw NotImplementedError()
            }
        override val keys: Set<String>
            get() {
                throw NotImplementedError()
            }
        override val values: Collection<String>
            get() {
                throw NotImplementedError()
            }

        override fun containsKey(key: String): Boolean {
            throw NotImplementedError()
        }

        override fun containsValue(value: String): Boolean {
            throw NotImplementedError()
        }

        override fun get(key: String): String? {
            // For example, key "timeout" reads the init parameter "plugin-timeout", giving null
            // when it is absent.
            return servletContext.getInitParameter("plugin-$key")
        }

        override fun isEmpty(): Boolean {
            // Reports non-empty whatever parameters the servlet context holds.
            return false
        }
    }
}
