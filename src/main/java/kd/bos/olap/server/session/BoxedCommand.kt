/*
 * Bundles a cube name with an optional command and optional extra properties. getProperty falls
 * back to its default, while getProperty1 throws RuntimeException when the key or the map is
 * absent.
 */
package kd.bos.olap.server.session

import kd.bos.olapServer2.dataSources.CommandInfo

class BoxedCommand(val cubeName: String,
                   val commandInfo: CommandInfo?,
                   val extProperties:Map<String,Any>?=null ) {
    fun <T> getProperty(key: String, orDefault: T): T {
        @Suppress("INACCESSIBLE_TYPE")
        return (extProperties?.get(key) as T ?: orDefault )?: throw RuntimeException()
    }
    fun <T> getProperty1(key: String): T {
        return extProperties?.get(key) as T ?: throw RuntimeException()
    }
}
