// Stand-in for the engine library: the per-thread stack of context objects.
package kd.bos.olapServer2.common

object OlapContext {
    private val stack = ThreadLocal.withInitial { ArrayList<Any>() }

    fun push(ctx: Any) {
        stack.get().add(ctx)
    }

    /** Removes the most recent entry that is [ctx] itself. */
    fun pop(ctx: Any) {
        val items = stack.get()
        for (i in items.indices.reversed()) {
            if (items[i] === ctx) {
                items.removeAt(i)
                return
            }
        }
    }

    fun clear() {
        stack.get().clear()
    }

    /** The most recently pushed object of [type], or null. */
    fun <T> tryGetContext(type: Class<T>): T? {
        val items = stack.get()
        for (i in items.indices.reversed()) {
            if (type.isInstance(items[i])) {
                return type.cast(items[i])
            }
        }
        return null
    }

    /** A snapshot of this thread's stack, to be handed to [newContext] on another thread. */
    val currentContext: List<Any> get() = stack.get().toList()

    /** Runs [action] with this thread's stack seeded from [parent], then restores the previous stack. */
    fun <T> newContext(parent: List<Any>, action: () -> T): T {
        val previous = stack.get()
        stack.set(ArrayList(parent))
        try {
            return action()
        } finally {
            stack.set(previous)
        }
    }
}
