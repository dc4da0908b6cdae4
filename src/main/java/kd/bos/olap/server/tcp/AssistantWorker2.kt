/*
 * Keeps one non-daemon thread that runs work actions inside a child of the constructing thread's
 * OlapContext. work stores an action and its catch block and releases the single idle permit. The
 * thread then invokes the action, or the catch block if the action throws, passing endWork, and
 * then blocks on the permit again.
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
class AssistantWorker2 : Closeable {

    private val _isIdle = Semaphore(1)

    @Volatile
    private var _task: ((() -> Unit) -> Unit)? = null

    @Volatile
    private var _catchBlock: ((Throwable, () -> Unit) -> Unit)? = null

    private val _thread:Thread

    private var _stop = false

    init{

        val parentContext = OlapContext.currentContext

        _isIdle.acquire()

        _thread = thread(isDaemon = false, name = "AssistantWorker of ${Thread.currentThread().name}") {

            _isIdle.acquire()

            OlapContext.newContext(parentContext) {
                while (!_stop) {
                    try {
                        _task?.invoke(::endWork)
                    } catch (ex: Throwable) {
                        _catchBlock?.invoke(ex, ::endWork)
                    }

                    _isIdle.acquire()
                }
            }
        }
    }

    private fun endWork(){
        _task = null
        _catchBlock = null
    }

    fun isIdle(): Boolean{
        return _task == null
    }

    fun work(action : (() -> Unit) -> Unit, catchBlock: (ex: Throwable, end: () -> Unit) -> Unit){
        require(!_stop)
        require(_task == null)
        require(_catchBlock == null)

        _task = action
        _catchBlock = catchBlock

        _isIdle.release()
    }

    fun join(){
        // The worker counts as idle only after the action or catch block calls the end callback; a
        // task that never calls it keeps join, and so close, polling here every millisecond.
        while(!isIdle()){
            Thread.sleep(1)
        }
    }

    override fun close() {
        if(!_stop){
            join()

            _stop = true

            _isIdle.release()
        }
    }
}
