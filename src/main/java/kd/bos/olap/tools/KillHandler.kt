package kd.bos.olap.tools

import kd.bos.olap.server.OlapWebServerMain

import sun.misc.Signal
import sun.misc.SignalHandler

class KillHandler : SignalHandler {
    override fun handle(signal: Signal) {
        // Only TERM stops the server; other signals routed here are ignored, and stop errors are
        // printed, not rethrown.
        if (signal.name == TERM_15) {
            try {
                val host = OlapWebServerMain.currentServer
                host?.stop();
                println("MDD Server has stopped.")
            } catch (e: Exception) {
                println("MDD Server stop error ." + e.stackTraceToString())
            }
        }
    }

    companion object {
        const val TERM_15 = "TERM"
        fun registerSignal(signalName: String) {
            val signal = Signal(signalName)
            Signal.handle(signal, KillHandler())
        }
    }
}
