// Stand-in for the engine library: the engine-wide flags and the two special cell values.
package kd.bos.olapServer2.common

/** Whether dynamic calculation is on (the "dynamicCalc" setting). */
val dynamicCalcEnabled: Boolean get() = OlapConfigItems.dynamicCalcConfigItem.value

/** Whether dynamically calculated results are also stored (the "dynamicCalcAndStored" setting). */
val dynamicCalcAndStored: Boolean get() = OlapConfigItems.dynamicCalcAndStoredConfigItem.value

private class CellMarker(private val text: String) {
    override fun toString(): String = text
}

/** A cell value meaning "no value". */
val undefined: Any = CellMarker("#undefined")

/** A cell value meaning "leave the stored value unchanged". */
val ignoreValue: Any = CellMarker("#ignore")
