// Stand-in for the engine library: the kinds of object a metadata command creates or drops.
package kd.bos.olapServer2.metadata

enum class MetadataTypes {
    Cube,
    Dimension,
    Member,
    SimpleMember,
    Measure,
    Tag,
    Sandbox
}
