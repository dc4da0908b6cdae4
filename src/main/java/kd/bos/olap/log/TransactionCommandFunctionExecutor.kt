/*
 * Exposes a server function named queryTransactionCommandInfo that returns stored transaction
 * commands for one cube. execute takes the cube from the cube context and decodes the
 * transactionIds parameter from a JSON array of numbers. It then asks the workspace's
 * OlapTransactionLogPlugin for the matching command texts and stores them as a JSON string array
 * under commands. functionInfo describes the same parameter and result names.
 */
package kd.bos.olap.log

import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class TransactionCommandFunctionExecutor : PluginFunctionExecutor() {
    companion object {
        private const val param_ids = "transactionIds"
        private const val result_key = "commands"
    }

    override val name: String get() {
        return "queryTransactionCommandInfo"
    }

    override val description: String get() {
        return Res.transactionCommandFunctionExecutorDescription
    }

    override fun execute(
        olapContext: OlapWorkspacePluginContext,
        cubeContext: CubeWorkspacePluginContext?,
        command: FunctionCommandInfo
    ): ImmutablePropertyBag {
        val result = PropertyBag()

        val parameters = command.parameters
        val plugin = olapContext
            .plugins.tryGet(OlapTransactionLogPlugin.pluginKey) as OlapTransactionLogPlugin?
        val cubeName = cubeContext?.cubeName ?: throw Res.getNullPointerException(Res.cubeNameEmptyException)
        if (plugin != null)
            result.setCommands(plugin.readCommand(cubeName, parameters.getIds()))
        return result
    }

    private fun ImmutablePropertyBag.getIds(): Array<Long> {
        // A null or non-string value fails this cast before the empty check runs.
        val idsText = get(param_ids) as String
        if (idsText.isEmpty())
            throw Res.getNullPointerException(Res.transactionCommandIdsNullException)
        return try {
            // For example, "[101,102]" yields IDs 101 and 102. A JSON null makes !! throw inside
            // the try, so it becomes the format exception, like any parse error.
            JsonHelper.mapper.readValue(idsText, Array<Long>::class.java)!!
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.transactionCommandIdsFormatException)
        }
    }

    private fun PropertyBag.setCommands(commands: Array<String>) {
        set(result_key, JsonHelper.mapper.writeValueAsString(commands))
    }

    override val functionInfo: FunctionInfo get() {
        return FunctionInfo(name, description, false)
            .addParameter(FunctionInfo.ParameterItem(param_ids, Res.transactionCommandIdsParam_1, "string", true, true))
            .addResult(FunctionInfo.ResultItem(result_key, null, "json"))
    }
}
