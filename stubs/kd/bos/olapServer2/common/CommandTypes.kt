// Stand-in for the engine library: the action of a metadata command.
package kd.bos.olapServer2.common

enum class CommandTypes {
    create,
    drop
}
