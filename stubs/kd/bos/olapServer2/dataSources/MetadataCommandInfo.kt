// Stand-in for the engine library: creates or drops a cube, dimension, member, measure or sandbox.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.metadata.MetadataTypes

/**
 * e.g. {"metadataType":"Cube","action":"create","name":"C","dimensions":["D1"],"measures":["M"]},
 * {"metadataType":"Member","action":"create","name":"m1","dimension":"D1"}.
 * A Dimension create may list its "members"; a Member create with "members" adds them all.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class MetadataCommandInfo : CommandInfo() {
    var metadataType: MetadataTypes? = null

    var action: CommandTypes? = null

    /** The name of the object created or dropped. */
    var name: String = ""

    /** The dimensions of a new cube. */
    var dimensions: List<String> = emptyList()

    /** The measures of a new cube. */
    var measures: List<String> = emptyList()

    /** The dimension a member belongs to. */
    var dimension: String? = null

    /** The members of a new dimension, or several members created at once. */
    var members: List<String> = emptyList()
}
