// Stand-in for the engine library: counters of a redo-log trace, found by the reader through OlapContext.
package kd.bos.olapServer2.common

class RedoBloomFilterPerfInfo {
    var timeout: Boolean = false

    /** Redo records read. */
    var queryRedoCount: Long = 0

    /** Redo records that touched the traced cells. */
    var hitBloomFilterCount: Long = 0
}
