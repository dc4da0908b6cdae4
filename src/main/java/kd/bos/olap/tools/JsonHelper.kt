/*
 * Shared Jackson ObjectMapper that omits null-valued properties when serializing.
 */
package kd.bos.olap.tools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    val mapper = ObjectMapper()

    init {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
}
