/*
 * Reports the live counters of the HTTP server's Jetty thread pool as an indented JSON string
 * through a plugin function. `execute` ignores its workspace, cube and command arguments. It calls
 * the companion's `getJettyPerformanceInfo`, which copies the pool counters into a `JettyInfo` and
 * serializes it with Jackson. The text is then stored under the key "result" in a new property
 * bag.
 */
package kd.bos.olap.server.executor

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import kd.bos.olap.server.security.ssl.HttpServerBuilder
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.eclipse.jetty.util.thread.QueuedThreadPool

internal class JettyPerformanceExecutor : PluginFunctionExecutor() {

    override val name: String get() {
        return "getJettyPerformanceInfo"
    }

    override val description: String get() {
        return Res.jettyPerformanceDescription
    }

    override fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, command: FunctionCommandInfo): ImmutablePropertyBag {
        val propertyBag = PropertyBag()
        // The JSON text itself, not a nested bag, becomes the value of "result".
        val info = getJettyPerformanceInfo()
        propertyBag.set("result", info)
        return propertyBag
    }

    companion object {

        fun getJettyPerformanceInfo(): String {
            // Each counter is read by a separate getter call on the running pool, so the figures
            // are not one atomic snapshot and need not add up exactly.
            val jetty: QueuedThreadPool = HttpServerBuilder.jettyPool.value
            // Arguments are positional, so the pool's `threads` lands in `currentThread`; swapping
            // two would silently mislabel the JSON fields.
            val info = JettyInfo(jetty.minThreads, jetty.maxThreads, jetty.threads, jetty.busyThreads, jetty.queueSize, jetty.idleThreads)
            val mapper = ObjectMapper()
            // Indentation makes the output multi-line.
            mapper.enable(SerializationFeature.INDENT_OUTPUT)
            return mapper.writeValueAsString(info)
        }
    }

    class JettyInfo {
        @JsonProperty("minimum_number_of_threads_in_the_pool")
        var minThreads: Int = 0

        @JsonProperty("maximum_number_of_threads_in_the_pool")
        var maxThreads: Int = 0

        @JsonProperty("number_of_threads_in_the_pool")
        var currentThread: Int = 0

        @JsonProperty("number_of_threads_executing_jobs")
        var busyThreads: Int = 0

        @JsonProperty("size_of_the_job_queue")
        var queueSize: Int = 0

        @JsonProperty("number_of_idle_threads_but_not_reserved")
        var idleThreads: Int = 0

        constructor() {
        }

        constructor(minThreads: Int = 0, maxThreads: Int = 0, currentThread: Int = 0, busyThreads: Int = 0, queueSize: Int = 0, idleThreads: Int = 0) : this() {
            this.minThreads = minThreads
            this.maxThreads = maxThreads
            this.currentThread = currentThread
            this.busyThreads = busyThreads
            this.queueSize = queueSize
            this.idleThreads = idleThreads
        }
    }
}
