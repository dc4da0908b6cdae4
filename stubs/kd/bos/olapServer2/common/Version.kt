// Stand-in for the engine library: dotted version numbers.
package kd.bos.olapServer2.common

class Version private constructor(val stringValue: String) : Comparable<Version> {
    private val parts: List<String> = stringValue.split('.')

    val majorVersion: Int = parts[0].toInt()

    val minorVersion: Int = parts.getOrNull(1)?.toIntOrNull() ?: 0

    /** Numeric parts compare as numbers, other parts as text; a longer version with an equal prefix is greater. */
    override fun compareTo(other: Version): Int {
        for (i in 0 until minOf(parts.size, other.parts.size)) {
            val a = parts[i]
            val b = other.parts[i]
            val an = a.toLongOrNull()
            val bn = b.toLongOrNull()
            val r = if (an != null && bn != null) an.compareTo(bn) else a.compareTo(b)
            if (r != 0) return r
        }
        return parts.size.compareTo(other.parts.size)
    }

    override fun equals(other: Any?): Boolean = other is Version && other.stringValue == stringValue

    override fun hashCode(): Int = stringValue.hashCode()

    override fun toString(): String = stringValue

    companion object {
        /** Parses "major.minor[.more]". */
        fun createVersion(s: String): Version {
            val text = s.trim()
            require(text.substringBefore('.').toIntOrNull() != null) { "Invalid version: $s" }
            return Version(text)
        }

        private val current: Version = createVersion(
            Version::class.java.`package`?.specificationVersion
                ?: Version::class.java.`package`?.implementationVersion
                ?: "1.0.0")

        /** The version of the running server, taken from the jar manifest. */
        val currentVersion: Version? get() = current
    }
}
