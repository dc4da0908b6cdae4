// Stand-in for the engine library: string property bags used as function parameters and results.
package kd.bos.olapServer2.common

open class ImmutablePropertyBag(map: Map<String, String>) : Map<String, String> {
    protected val items: MutableMap<String, String> = LinkedHashMap(map)

    override val size: Int get() = items.size
    override val entries: Set<Map.Entry<String, String>> get() = items.entries
    override val keys: Set<String> get() = items.keys
    override val values: Collection<String> get() = items.values

    override fun containsKey(key: String): Boolean = items.containsKey(key)

    override fun containsValue(value: String): Boolean = items.containsValue(value)

    override fun get(key: String): String? = items[key]

    override fun isEmpty(): Boolean = items.isEmpty()

    /** The value of [key], or "" when it is missing. */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun <T> get(key: String, unused: Unit = Unit): T = (items[key] ?: "") as T

    override fun equals(other: Any?): Boolean = items == other

    override fun hashCode(): Int = items.hashCode()

    override fun toString(): String = items.toString()
}

class PropertyBag : ImmutablePropertyBag(emptyMap()), MutableMap<String, String> {
    override val entries: MutableSet<MutableMap.MutableEntry<String, String>> get() = items.entries
    override val keys: MutableSet<String> get() = items.keys
    override val values: MutableCollection<String> get() = items.values

    override fun put(key: String, value: String): String? = items.put(key, value)

    override fun putAll(from: Map<out String, String>) = items.putAll(from)

    override fun remove(key: String): String? = items.remove(key)

    override fun clear() = items.clear()
}
