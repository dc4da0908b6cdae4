// Stand-in for the engine library: events, their arguments and the global unhandled-exception event.
package kd.bos.olapServer2.common

import java.util.concurrent.CopyOnWriteArrayList

open class EventArgs

class Event<TSender, TArgs> {
    private val handlers = CopyOnWriteArrayList<(TSender, TArgs) -> Unit>()

    operator fun plusAssign(handler: (TSender, TArgs) -> Unit) {
        handlers.add(handler)
    }

    /** Calls every handler in the order they were added; a handler's failure goes to the unhandled-exception event. */
    fun fire(sender: TSender, args: TArgs) {
        for (handler in handlers) {
            try {
                handler(sender, args)
            } catch (e: Throwable) {
                if (args is UnhandledExceptionEventArgs) continue
                UnhandledExceptionEventArgs.getUnhandledException().fire(sender ?: this, UnhandledExceptionEventArgs(e))
            }
        }
    }
}

class UnhandledExceptionEventArgs(private val exceptionObject: Throwable) : EventArgs() {
    fun getExceptionObject(): Throwable = exceptionObject

    companion object {
        private val unhandledException = Event<Any, UnhandledExceptionEventArgs>()

        /** Fired by engine background threads with the exception they could not handle. */
        fun getUnhandledException(): Event<Any, UnhandledExceptionEventArgs> = unhandledException
    }
}
