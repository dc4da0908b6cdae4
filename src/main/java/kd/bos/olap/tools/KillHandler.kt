package kd.bos.olap.tools

import kd.bos.olap.server.OlapWebServerMain

import kotlin.concurrent.thread

import sun.misc.Signal
import sun.misc.SignalHandler

class KillHandler : SignalHandler {
    override fun handle(signal: Signal) {
        // Only TERM stops the server; other signals routed here are ignored, and stop errors are
        // printed, not rethrown.
        // The stop runs on its own non-daemon thread, so the JVM does not exit before it finishes.
        if (signal.name == TERM_15) thread(start = false) {
            try {
                val host = OlapWebServerMain.currentServer
                host?.stop()
                println("MDD Server has stopped.")
            } catch (e: Exception) {
                println("MDD Server stop error ." + e.stackTraceToString())
            }
        }.apply { isDaemon = false; start() }
    }

    companion object {
        const val TERM_15 = "TERM"
        fun registerSignal(signalName: String) {
            val signal = Signal(signalName)
            Signal.handle(signal, KillHandler())
        }
    }
}
