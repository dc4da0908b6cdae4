package kd.bos.olap.log

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The profiling state of one cube, kept in its record.json.
 */
class CubeProfilePluginState @JsonCreator constructor(
    @JsonProperty("startTime")
    val startTime: Long,
    @JsonProperty("enabled")
    val enabled: Boolean,
    @JsonProperty("startId")
    val startId: Long,
    @JsonProperty("endId")
    val endId: Long
)
