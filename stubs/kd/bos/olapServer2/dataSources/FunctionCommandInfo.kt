// Stand-in for the engine library: runs a registered function by name.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import kd.bos.olapServer2.common.PropertyBag

@JsonIgnoreProperties(ignoreUnknown = true)
class FunctionCommandInfo() : CommandInfo() {
    constructor(name: String) : this() {
        this.name = name
    }

    var name: String = ""

    var parameters: PropertyBag = PropertyBag()
}
