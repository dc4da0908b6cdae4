package kd.bos.olap.server.executor

/**
 * Runs one command and gives its result.
 */
interface IOlapExecutor<out R> {
    fun execute(): R
}
