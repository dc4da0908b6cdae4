// Stand-in for the engine library: sets a measure to the sum of other measures, e.g. {"measure":"M","sources":["A","B"],"filters":{...}}.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class ComputingCommandInfo : CommandInfo() {
    var measure: String = ""

    var sources: List<String> = emptyList()

    /** Limits the tuples computed, as in SelectCommandInfo.filters. */
    var filters: Map<String, List<String>> = emptyMap()
}
