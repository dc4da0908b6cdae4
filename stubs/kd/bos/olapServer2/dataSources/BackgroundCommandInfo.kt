// Stand-in for the engine library: a command run by the server itself, known only by its text.
package kd.bos.olapServer2.dataSources

class BackgroundCommandInfo(private val commandStr: String) : CommandInfo() {
    override fun toString(): String = commandStr
}
