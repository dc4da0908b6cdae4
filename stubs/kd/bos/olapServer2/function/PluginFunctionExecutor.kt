// Stand-in for the engine library: server functions that plugins register and clients run by name.
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

abstract class PluginFunctionExecutor {
    abstract val name: String

    abstract val description: String

    open val functionInfo: FunctionInfo get() = FunctionInfo(name, description, true)

    /** [cubeContext] is null when the function runs without a cube. */
    abstract fun execute(
        olapContext: OlapWorkspacePluginContext,
        cubeContext: CubeWorkspacePluginContext?,
        command: FunctionCommandInfo
    ): ImmutablePropertyBag
}

/** What a function takes and returns; [isGlobal] marks a function that needs no cube. */
class FunctionInfo(val name: String, val description: String, val isGlobal: Boolean, val isInternal: Boolean = false) {
    val parameters = ArrayList<ParameterItem>()
    val results = ArrayList<ResultItem>()

    fun addParameter(p: ParameterItem): FunctionInfo = apply { parameters.add(p) }

    fun addResult(r: ResultItem): FunctionInfo = apply { results.add(r) }

    /** [isArray] marks a parameter given as a JSON array text. */
    class ParameterItem(
        val name: String,
        val description: String,
        val type: String,
        val isRequired: Boolean = false,
        val isArray: Boolean = false
    )

    class ResultItem(val name: String, val description: String?, val type: String)
}

/** One registered function as listed to clients. */
class FunctionDefine(val name: String, val description: String, val isGlobal: Boolean)
