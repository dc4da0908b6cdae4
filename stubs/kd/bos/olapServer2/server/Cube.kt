// Stand-in for the engine library: a cube held in memory, its JSON form (cube.json, backups) and the redo records.
package kd.bos.olapServer2.server

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.math.BigDecimal
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.metadata.MetadataTypes

internal val mapper: ObjectMapper = ObjectMapper()
    .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
    .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)

/** A cell value as stored: numbers are BigDecimal, anything else stays as it is. */
internal fun cellValue(v: Any?): Any? = if (v is Number && v !is BigDecimal) BigDecimal(v.toString()) else v

class Dimension(var name: String = "", var members: LinkedHashSet<String> = LinkedHashSet())

/** The name comes first in the JSON, so a backup's cube is known from its first field. */
@JsonPropertyOrder("name", "version", "dimensions", "measures", "dynamicCalc", "dynamicCalcAndStore", "cells")
class Cube {
    var name = ""
    var version = 0L
    var dimensions = ArrayList<Dimension>()
    var measures = ArrayList<String>()
    var dynamicCalc = ArrayList<String>()
    var dynamicCalcAndStore = ArrayList<String>()

    /** Members in dimension order to the values in measure order. */
    @JsonIgnore
    val data = LinkedHashMap<List<String>, MutableList<Any?>>()

    /** Each cell as one row: its members, then its values. */
    @JsonProperty("cells")
    fun getCellRows(): List<List<Any?>> = data.map { (k, v) -> k + v }

    @JsonProperty("cells")
    fun setCellRows(rows: List<List<Any?>>) {
        data.clear()
        val n = dimensions.size
        for (r in rows) data[r.take(n).map { it.toString() }] = r.drop(n).mapTo(ArrayList()) { cellValue(it) }
    }

    fun dimIndex(name: String): Int =
        dimensions.indexOfFirst { it.name == name }.also { require(it >= 0) { "Dimension $name is not in cube ${this.name}" } }

    fun measureIndex(name: String): Int =
        measures.indexOf(name).also { require(it >= 0) { "Measure $name is not in cube ${this.name}" } }

    /** Sets one value; unknown members join their dimension, a cell left without values goes. */
    fun set(members: List<String>, measure: Int, value: Any?) {
        members.forEachIndexed { i, m -> dimensions[i].members.add(m) }
        val values = data.getOrPut(members) { ArrayList() }
        while (values.size <= measure) values.add(null)
        values[measure] = value
        if (values.all { it == null }) data.remove(members)
    }

    /** Tells whether a cell's members pass [filters] (dimension to allowed members). */
    fun matcher(filters: Map<String, List<String>>): (List<String>) -> Boolean {
        val tests = filters.map { (d, m) -> dimIndex(d) to m.toHashSet() }
        return { key -> tests.all { (i, m) -> key[i] in m } }
    }

    fun copy(): Cube = Cube().also { c ->
        c.name = name
        c.version = version
        dimensions.mapTo(c.dimensions) { Dimension(it.name, LinkedHashSet(it.members)) }
        c.measures.addAll(measures)
        c.dynamicCalc.addAll(dynamicCalc)
        c.dynamicCalcAndStore.addAll(dynamicCalcAndStore)
        data.forEach { (k, v) -> c.data[k] = ArrayList(v) }
    }
}

/** One change of a transaction, made on its view at once and replayed onto the cube at commit. */
fun interface CubeChange {
    fun applyTo(cube: Cube)
}

/** A written value; also the cell row of a redo record. */
class CellChange(var members: List<String> = emptyList(), var measure: String = "", value: Any? = null) : CubeChange {
    var value: Any? = value
        set(v) {
            field = cellValue(v)
        }

    override fun applyTo(cube: Cube) = cube.set(members, cube.measureIndex(measure), value)
}

/** A Dimension, Member or Measure created or dropped. */
internal class MetadataChange(private val cmd: MetadataCommandInfo) : CubeChange {
    override fun applyTo(cube: Cube) {
        val create = cmd.action == CommandTypes.create
        when (cmd.metadataType) {
            MetadataTypes.Dimension -> {
                require(cube.data.isEmpty()) { "Cube ${cube.name} holds cells, so its dimensions can not change" }
                if (create) {
                    require(cube.dimensions.none { it.name == cmd.name }) { "Dimension ${cmd.name} already exists" }
                    cube.dimensions.add(Dimension(cmd.name, LinkedHashSet(cmd.members)))
                } else {
                    cube.dimensions.removeAt(cube.dimIndex(cmd.name))
                    cube.dynamicCalc.remove(cmd.name)
                    cube.dynamicCalcAndStore.remove(cmd.name)
                }
            }
            MetadataTypes.Member, MetadataTypes.SimpleMember -> {
                val i = cube.dimIndex(cmd.dimension ?: throw IllegalArgumentException("The dimension of member ${cmd.name} is missing"))
                val names = cmd.members.ifEmpty { listOf(cmd.name) }.toSet()
                if (create) {
                    cube.dimensions[i].members.addAll(names)
                } else {
                    cube.dimensions[i].members.removeAll(names)
                    cube.data.keys.removeIf { it[i] in names }
                }
            }
            MetadataTypes.Measure -> if (create) {
                require(cmd.name !in cube.measures) { "Measure ${cmd.name} already exists" }
                cube.measures.add(cmd.name)
            } else {
                val i = cube.measureIndex(cmd.name)
                cube.measures.removeAt(i)
                cube.data.values.forEach { if (it.size > i) it.removeAt(i) }
                cube.data.values.removeIf { v -> v.all { it == null } }
            }
            else -> throw UnsupportedOperationException("${cmd.metadataType} metadata is not supported")
        }
    }
}

/** One committed transaction in `<redoPath>/<cube>/<lsn>.redo`: its written cells, or the whole cube after a metadata change. */
class RedoRecord(
    var lsn: Long = 0,
    var cubeName: String = "",
    var version: Long = 0,
    var time: Long = 0,
    var dimensions: List<String> = emptyList(),
    var cells: List<CellChange> = emptyList(),
    var snapshot: Cube? = null
)
