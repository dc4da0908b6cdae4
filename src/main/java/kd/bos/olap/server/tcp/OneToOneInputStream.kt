/*
 * Turns a sequence of ByteString chunks pushed by one writer into a byte-by-byte InputStream for
 * one reader, through a ring of 1024 slots where a null slot means empty. The writer calls put for
 * each chunk and endPut at the end, after which read returns -1 once the ring is drained. Both
 * sides wait in 10 ms timed waits on one condition. A cancel makes whichever side is waiting throw
 * the given exception.
 */
package kd.bos.olap.server.tcp

import com.google.protobuf.ByteString

import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class OneToOneInputStream: InputStream() {
    companion object {
        private const val DEFAULT_PIPE_SIZE = 1024
    }
    private val buffer = arrayOfNulls<ByteString>(DEFAULT_PIPE_SIZE)
    @Volatile
    private var putIndex: Int = 0

    @Volatile
    private var takeIndex: Int = 0

    @Volatile
    private var endPut = false

    private val lock = ReentrantLock()
    private val condition: Condition = lock.newCondition()
    @Volatile
    private var _ex :Throwable? = null
    private var _currentItem = ByteString.EMPTY.iterator()

    fun cancel(ex: Throwable){
        _ex = ex
    }

    fun put(item: ByteString) {
        // When the ring is full, the writer polls every 10 ms until the reader frees the slot, or
        // the stream is cancelled.
        while (buffer[putIndex] != null) {
            canContinue()
            lock.withLock {
                condition.await(10, TimeUnit.MILLISECONDS)
            }
        }
        buffer[putIndex] = item
        // Equal indices mean the reader may be waiting on this very slot, so it is woken now.
        if(putIndex == takeIndex){
            lock.withLock {
                condition.signal()
            }
        }
        putIndex = nextIndex(putIndex)
    }

    fun endPut() {
        endPut = true
    }

    private fun canContinue(){
        // A cancellation is only noticed while the reader waits for data or the writer for room.
        _ex?.also { throw it }
    }
    
    private fun take(): ByteString? {
        while (buffer[takeIndex] == null) {
            canContinue()
            // End is reported only while the slot is still empty, so chunks put before endPut are
            // still read.
            if (endPut && buffer[takeIndex] == null) return null
            lock.withLock {
                condition.await(10, TimeUnit.MILLISECONDS)
            }
        }
        val item = buffer[takeIndex]
        buffer[takeIndex] = null // aid GC
        if(putIndex == takeIndex){
            lock.withLock {
                condition.signal()
            }
        }
        takeIndex = nextIndex(takeIndex)
        return item
    }

    private fun nextIndex(current: Int): Int {
        // The index wraps to the start; for example, 1023 gives 0.
        return if (current == DEFAULT_PIPE_SIZE - 1) 0 else current + 1
    }

    override fun read(): Int {
        var i = _currentItem
        // The loop skips empty chunks instead of reporting end of stream.
        while (!i.hasNext()) {
            i = (take()?.iterator() ?: return -1).also { _currentItem = it }
        }
        return i.nextByte().toIntNoNegative()
    }
}
