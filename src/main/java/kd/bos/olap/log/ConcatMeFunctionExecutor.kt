/*
 * Exposes the server's queryConcatMeInfo call as a plugin function. execute asks the OlapServer
 * for that info and returns it in a property bag under the key "content". functionInfo describes
 * the same function with this executor's name and description and a single string result item.
 */
package kd.bos.olap.log

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class ConcatMeFunctionExecutor(private val olapServer: OlapServer) : PluginFunctionExecutor() {

    override val name: String = "queryConcatMeInfo"

    /**
     * This is a getter, so the resource text is read again on each access rather than fixed when
     * the object is built.
     */
    override val description: String get() = Res.concatMeFunctionExecutorDescription

    override fun execute(
        olapContext: OlapWorkspacePluginContext,
        cubeContext: CubeWorkspacePluginContext?,
        command: FunctionCommandInfo
    ): ImmutablePropertyBag {
        val bag = PropertyBag()
        // Stored under "content", the same name as the result item declared in functionInfo;
        // renaming one without the other breaks the declared contract.
        bag["content"] = olapServer.queryConcatMeInfo()
        return bag
    }

    /**
     * A new FunctionInfo is built on every access, using the same name and description that
     * execute is registered under.
     */
    override val functionInfo: FunctionInfo get() {
        return FunctionInfo(
            this.name,
            this.description,
            true
        ).addResult(FunctionInfo.ResultItem("content", null, "string"))
    }
}
