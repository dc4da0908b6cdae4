// Stand-in for the engine library: a value that is set once later and read after that.
package kd.bos.olapServer2.metadata

class LazyInitializedValue<T> {
    @Volatile
    private var holder: Any? = Unset

    val isInitialized: Boolean get() = holder !== Unset

    /** Reading it before it is set throws. */
    @Suppress("UNCHECKED_CAST")
    var value: T
        get() {
            val v = holder
            check(v !== Unset) { "The value is not initialized" }
            return v as T
        }
        set(v) {
            holder = v
        }

    private object Unset
}
