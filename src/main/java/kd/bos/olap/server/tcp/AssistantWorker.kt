/*
 * Runs one submitted block at a time on its own non-daemon thread, in a child of the submitter's
 * OlapContext. Two semaphores pass control back and forth: submit takes the working permit and
 * releases idle to wake the thread; the thread runs the task, clears it, returns working and waits
 * on idle again. join and monitoring rethrow any stored failure, and close stops the loop.
 */
package kd.bos.olap.server.tcp

import java.io.Closeable
import java.util.concurrent.Semaphore
import kd.bos.olapServer2.common.OlapContext
import kotlin.concurrent.thread

/**
 * 为某个任务创建辅助线程
 * 当前的辅助线程严重依赖当前网络编程模式
 */
class AssistantWorker : Closeable {

    /**
     * 当前辅助线程是否具备工作条件
     */
    private val working = Semaphore(1)

    /**
     * 当前辅助线程是否空闲
     */
    private val idle = Semaphore(1)

    @Volatile
    internal var _ex : Throwable? = null

    @Volatile
    private var _stop = false

    private var _task : (() -> Unit)? = null

    private val _thread:Thread

    init{

        // The constructor takes the only idle permit, so the new thread blocks at its first
        // acquire until submit or close releases it.
        idle.acquire()

        _thread = thread(isDaemon = false, name = "AssistantWorker of ${Thread.currentThread().name}") {

            idle.acquire()

            while(!_stop) {

                _task?.invoke()

                _task = null
                working.release()

                idle.acquire()
            }
        }
    }

    fun isDone(): Boolean{
        return _task == null
    }

    fun submit(block : () -> Unit){
        require(_task == null)
        require(_ex == null)

        val parentContext = OlapContext.currentContext

        // 在提交者的上下文中执行任务，异常留给 monitoring/join 抛出
        _task = {
            try {
                OlapContext.newContext(parentContext, block)
            } catch (ex: Throwable) {
                _ex = ex
            }
        }

        // Taken before the thread is woken, so a later join returns only after the task has
        // finished and released this permit.
        working.acquire()
        idle.release()
    }

    fun monitoring(){
        val ex = _ex
        if(ex != null){
            _ex = null
            throw ex
        }
    }

    /**
     * 等待辅助线程执行完成
     */
    fun join(){
        working.acquire()
        working.release()

        val ex = _ex
        if(ex != null){
            _ex = null
            throw ex
        }
    }

    override fun close() {
        _stop = true

        idle.release()
    }
}
