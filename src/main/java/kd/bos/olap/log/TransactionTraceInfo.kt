package kd.bos.olap.log

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 存储在事务操作日志中的追踪信息
 */
class TransactionTraceInfo @JsonCreator constructor(
    @JsonProperty("transactionId")
    val transactionId: Long,
    @JsonProperty("traceId")
    val traceId: Long?,
    @JsonProperty("time")
    val time: String?,
    @JsonProperty("value")
    val value: Any?,
    @JsonProperty("currentStorage")
    val currentStorage: String,
    @JsonProperty("cellKeyIndex")
    val cellKeyIndex: Int
)
