// Stand-in for the engine library: exports a query's result as CSV.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class ExportCommandInfo : CommandInfo() {
    var queryCommand: SelectCommandInfo = SelectCommandInfo()
}
