// Stand-in for the engine library: the header line of a write, {"dimensions":[...],"measures":[...]}.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Each data line after it holds the members in [dimensions] order, then the values in [measures] order, tab-separated. */
@JsonIgnoreProperties(ignoreUnknown = true)
class SaveCommandInfo : CommandInfo() {
    var dimensions: List<String> = emptyList()

    var measures: List<String> = emptyList()
}
