// Stand-in for the engine library: the base of every command; its text is its JSON.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

abstract class CommandInfo {
    override fun toString(): String = mapper.writeValueAsString(this)

    private companion object {
        val mapper: ObjectMapper = ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
    }
}
