/*
 * Fetches the cube's two dimension lists from the server as a pair and wraps them in a map, so the
 * JSON carries named fields instead of a positional pair.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper

/**
 * The dimension lists that exchangeDCAndDCS moves dimensions between, as JSON
 * {dynamicCalcDims, dynamicCalcAndStoreDims}.
 */
class DynamicCalcDimensionsCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"dynamicCalcDimensions.v1\"}"

    override val action: String
        get() = "olap:getDynamicCalcDimensions"

    override val cmdName: String
        get() = "HttpDynamicCalcDimensionsCommandExecutor"

    override fun executeCore(): String {
        // The first component is the dynamic-calc list and the second the dynamic-calc-and-store
        // list, matching the keys below.
        val (dynamicCalc, dynamicCalcAndStore) = server.getDynamicCalcDimensions(cubeName)
        return JsonHelper.mapper.writeValueAsString(mapOf("dynamicCalcDims" to dynamicCalc, "dynamicCalcAndStoreDims" to dynamicCalcAndStore))
    }
}
