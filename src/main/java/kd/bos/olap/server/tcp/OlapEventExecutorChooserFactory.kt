/*
 * Supplies Netty with an event-loop chooser that first hands out executors from the shared
 * released queue, and otherwise cycles through all executors in order.
 */
package kd.bos.olap.server.tcp

import io.netty.util.concurrent.EventExecutor
import io.netty.util.concurrent.EventExecutorChooserFactory
import io.netty.util.concurrent.EventExecutorChooserFactory.EventExecutorChooser
import java.util.Queue
import java.util.concurrent.atomic.AtomicInteger

class OlapEventExecutorChooserFactory(private val releasedExecutors: Queue<EventExecutor>) : EventExecutorChooserFactory {

    override fun newChooser(executors: Array<EventExecutor>): EventExecutorChooser {
        return OlapExecutorChooser(executors, releasedExecutors)
    }

    private class OlapExecutorChooser(private val executors: Array<EventExecutor>,
                                      private val releasedExecutors: Queue<EventExecutor>) : EventExecutorChooser {

        private val idx = AtomicInteger()
        /**
         * True when the size is a power of two. For example, 8 and -8 gives 8, so the index is
         * masked with size - 1. For six executors, 6 and -6 gives 2, so they use modulo instead.
         */
        private val isPowerOfTwo = executors.size and -executors.size == executors.size

        override fun next(): EventExecutor {
            if (releasedExecutors.isEmpty())
                return if(isPowerOfTwo){
                    executors[idx.getAndIncrement() and executors.size - 1]
                }else{
                    executors[idx.getAndIncrement() % executors.size]
                }

            return releasedExecutors.poll()
        }
    }
}
