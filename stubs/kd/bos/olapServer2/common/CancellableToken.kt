// Stand-in for the engine library: cancel and timeout tokens.
package kd.bos.olapServer2.common

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

object CancellableToken {
    class TimeOutException(message: String) : CancellationException(message)

    private open class Token : ICancellable {
        @Volatile
        private var cancelled = false

        override val isCancelled: Boolean get() = cancelled

        override fun cancel() {
            cancelled = true
        }
    }

    /** Cancelled when [parent] is, or once [timeoutMillis] have passed; the clock is read every [checkInterval] checks. */
    private class TimeoutToken(private val parent: ICancellable, timeoutMillis: Long, checkInterval: Int) : Token() {
        private val deadline = System.currentTimeMillis() + timeoutMillis
        private val interval = maxOf(checkInterval, 1)
        private val checks = AtomicInteger()

        @Volatile
        private var timedOut = false

        override val isCancelled: Boolean
            get() {
                if (!timedOut && checks.getAndIncrement() % interval == 0 && System.currentTimeMillis() > deadline) {
                    timedOut = true
                }
                return timedOut || super.isCancelled || parent.isCancelled
            }

        override fun checkCancelled() {
            if (!isCancelled) return
            if (timedOut) throw TimeOutException("The command timed out")
            parent.checkCancelled()
            super.checkCancelled()
        }
    }

    fun createCancellable(): ICancellable = Token()

    fun withTimeout(c: ICancellable, timeout: Long, checkInterval: Int): ICancellable = TimeoutToken(c, timeout, checkInterval)

    /** Wraps the token with the configured command timeout. */
    fun ICancellable.withTimeout(): ICancellable = withTimeout(this, OlapConfigItems.commandTimeoutConfigItem.value, 1)

    /** The tokens in the caller's context when it is taken; with none it always continues. */
    val continueToken: IContinueToken
        get() {
            val tokens = OlapContext.currentContext.filterIsInstance<ICancellable>()
            return object : IContinueToken {
                override fun canContinue(): Boolean = tokens.none { it.isCancelled }

                override fun checkContinue() {
                    tokens.forEach { it.checkCancelled() }
                }
            }
        }
}
