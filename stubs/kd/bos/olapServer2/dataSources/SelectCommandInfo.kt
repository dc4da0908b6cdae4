// Stand-in for the engine library: a query, e.g. {"dimensions":["D1"],"measures":["M"],"filters":{"D1":["a","b"]}}.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class SelectCommandInfo : CommandInfo() {
    var dimensions: List<String> = emptyList()

    var measures: List<String> = emptyList()

    /** Dimension to the members it is limited to; a dimension not named here takes all its members. */
    var filters: Map<String, List<String>> = emptyMap()

    var excludeDynamicCalcResult: Boolean = false
}
