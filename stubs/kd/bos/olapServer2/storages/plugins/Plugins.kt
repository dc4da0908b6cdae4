// Stand-in for the engine library: the plugin model (server-wide plugins, their per-cube parts and contexts).
package kd.bos.olapServer2.storages.plugins

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kd.bos.olapServer2.common.Event
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.server.OlapServer

/** The server's plugins; [tryGet] finds one by its key. */
class PluginRegistry internal constructor(private val context: OlapWorkspacePluginContext) {
    private val plugins = CopyOnWriteArrayList<OlapWorkspacePlugin>()

    fun getContext(): OlapWorkspacePluginContext = context

    fun add(plugin: OlapWorkspacePlugin) {
        plugins.add(plugin)
    }

    fun tryGet(key: Any): Any? = plugins.firstOrNull { it.getKey() == key }

    internal val all: List<OlapWorkspacePlugin> get() = plugins
}

/** What the server hands its plugins: the registry, the function registry and the periodic `collecting` tick. */
class OlapWorkspacePluginContext internal constructor(internal val server: OlapServer) {
    val plugins = PluginRegistry(this)

    val collecting = Event<OlapWorkspacePluginContext, EventArgs>()

    internal val functions = ConcurrentHashMap<String, PluginFunctionExecutor>()

    private val cubeContexts = ConcurrentHashMap<String, CubeWorkspacePluginContext>()

    fun registerFunctionExecutor(executor: PluginFunctionExecutor) {
        functions[executor.name] = executor
    }

    internal fun getFunction(name: String): PluginFunctionExecutor =
        functions[name] ?: throw IllegalArgumentException("Function $name is not registered")

    /** The context of an existing cube, or null. */
    internal fun getCubeContext(cubeName: String): CubeWorkspacePluginContext? =
        if (server.hasCube(cubeName)) cubeContexts.computeIfAbsent(cubeName) { CubeWorkspacePluginContext(it) } else null

    internal fun fireCollecting() {
        collecting.fire(this, EventArgs())
        cubeContexts.values.forEach { it.collecting.fire(it, EventArgs()) }
    }

    /** Closes the cube parts of the plugins that go with their cube once it is dropped. */
    internal fun closeCube(cubeName: String) {
        cubeContexts.remove(cubeName)
        plugins.all.filterIsInstance<OlapWorkspaceBasicPlugin<*>>().filter { it.closeOnCubeDrop }
            .forEach { it.removeCubePlugin(cubeName)?.close() }
    }
}

class CubeWorkspacePluginContext internal constructor(val cubeName: String) {
    val collecting = Event<CubeWorkspacePluginContext, EventArgs>()
}

abstract class OlapWorkspacePlugin(val context: OlapWorkspacePluginContext) {
    open fun getKey(): Any = javaClass

    open fun close() {}
}

/** A plugin with one part per cube, made on first use; with [closeOnCubeDrop] a dropped cube's part is closed. */
abstract class OlapWorkspaceBasicPlugin<TCube : CubeWorkspacePlugin>(
    context: OlapWorkspacePluginContext,
    val closeOnCubeDrop: Boolean
) : OlapWorkspacePlugin(context) {
    private val cubePlugins = HashMap<String, TCube>()

    abstract fun getCubePluginKey(): Any

    protected abstract fun createCubePlugin(context: CubeWorkspacePluginContext): TCube

    /** Null when the cube does not exist. */
    fun getOrCreateCubePlugin(cubeName: String): TCube? {
        val cubeContext = context.getCubeContext(cubeName) ?: return null
        synchronized(cubePlugins) {
            return cubePlugins[cubeName] ?: createCubePlugin(cubeContext).also { cubePlugins[cubeName] = it }
        }
    }

    fun tryGetCubePluginWithoutLazyLoad(cubeName: String): TCube? = synchronized(cubePlugins) { cubePlugins[cubeName] }

    fun removeCubePlugin(cubeName: String): TCube? = synchronized(cubePlugins) { cubePlugins.remove(cubeName) }

    override fun close() {
        val parts = synchronized(cubePlugins) { cubePlugins.values.toList().also { cubePlugins.clear() } }
        parts.forEach { it.close() }
    }
}

/** A plugin whose cube parts receive messages of type [TMsg]. */
abstract class OlapMessagePlugin<TMsg, TCube : CubeMessagePlugin<TMsg>>(
    context: OlapWorkspacePluginContext,
    closeOnCubeDrop: Boolean = true
) : OlapWorkspaceBasicPlugin<TCube>(context, closeOnCubeDrop) {
    /** Called when a cube part fails to write a message. */
    abstract fun onError(ex: Throwable)
}

abstract class CubeWorkspacePlugin(val context: CubeWorkspacePluginContext) {
    abstract val key: Any?

    open fun close() {}
}

/** Writes each message under its lock and flushes it; a failure goes to the parent's onError. */
abstract class CubeMessagePlugin<TMsg>(context: CubeWorkspacePluginContext, private val parent: OlapMessagePlugin<TMsg, *>) :
    CubeWorkspacePlugin(context) {
    private val lock = Any()

    open val enabled: Boolean get() = true

    fun write(message: TMsg) {
        runWithLock {
            try {
                writeCore(message)
                flushCore()
            } catch (e: Throwable) {
                parent.onError(e)
            }
        }
    }

    protected abstract fun writeCore(message: TMsg)

    protected open fun flushCore() {}

    protected open fun closeCore() {}

    protected fun <T> runWithLock(action: () -> T): T = synchronized(lock) { action() }

    override fun close() {
        runWithLock {
            flushCore()
            closeCore()
        }
    }
}

/** The request properties (traceId, traceInfo) of the running command. */
class CommandExtendContext(val extProperties: Map<String, String>?)
