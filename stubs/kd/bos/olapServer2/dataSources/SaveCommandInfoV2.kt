// Stand-in for the engine library: the layout of an import, whose rows are the measure values then the members.
package kd.bos.olapServer2.dataSources

class SaveCommandInfoV2 : CommandInfo() {
    private val measureNames = ArrayList<String>()
    private val dimensionNames = ArrayList<String>()

    val measures: List<String> get() = measureNames

    val dimensions: List<String> get() = dimensionNames

    /** Refuse values for dynamically calculated cells. */
    var disallowDynamicData: Boolean = false

    /** Refuse members the cube does not hold. */
    var disallowInvalidData: Boolean = false

    fun addMeasures(name: String) {
        measureNames.add(name)
    }

    fun addDimensions(name: String) {
        dimensionNames.add(name)
    }
}
