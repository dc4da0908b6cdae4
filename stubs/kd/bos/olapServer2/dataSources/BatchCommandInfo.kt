// Stand-in for the engine library: levels of computing and metadata commands run in order.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonIgnoreProperties(ignoreUnknown = true)
class BatchCommandInfo {
    var levels: List<Level> = emptyList()

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Level {
        /** Each command names its kind: {"type":"computing",...} or {"type":"metadata",...}. */
        @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
        @JsonSubTypes(JsonSubTypes.Type(value = ComputingCommandInfo::class, name = "computing"), JsonSubTypes.Type(value = MetadataCommandInfo::class, name = "metadata"))
        var commands: List<CommandInfo> = emptyList()
    }
}
