// Stand-in for the engine library: asks whether long-running work may go on.
package kd.bos.olapServer2.common

interface IContinueToken {
    fun canContinue(): Boolean

    /** Throws a CancellationException when the work must stop. */
    fun checkContinue()
}
