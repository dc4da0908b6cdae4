/*
 * Keeps up to top entries with the highest execTime. Entries whose commands match by equalsCommand
 * are merged, keeping the slower one. Entries fill the array from its end. Once it is full, the
 * array is kept as a min-heap with the fastest kept entry at index 0, and _minExecTime and
 * _lastCommand are set from it to reject cheap or repeated entries early. getTopArray returns a
 * sorted copy and leaves the heap as it is.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

// 构造函数参数：慢日志最大条数
class SlowLogArray(private val top: Int) {
    private var _messages = Array(top) { SlowLogElem() }
    // 最后一次慢日志之后，被丢弃的日志的最低耗时，初始为-1以防执行时间为0的语句被忽略记录
    private var _minExecTime: Long = -1
    // 已丢弃的语句中与最后一次丢弃的最低耗时语句，结构相同的最高耗时语句，以防重复记录
    private var _lastCommand = SlowLogElem()
    /**
     * Number of real entries; when it equals top, _messages is a min-heap.
     */
    private var _count = 0

    fun clear() {
        _count = 0
        _minExecTime = -1
        _lastCommand = SlowLogElem()
        _messages = Array(top) { SlowLogElem() }
    }

    fun getTopArray(): Array<SlowLogElem> {
        if (_count == 0)
            return emptyArray()

        // 获取最小堆
        val newMessages = _messages.clone()
        changeMinHeap(newMessages)

        // 堆排序（从大到小）
        for (i in newMessages.size - 1 downTo 1) {
            val temp = newMessages[0]
            newMessages[0] = newMessages[i]
            newMessages[i] = temp
            minHeap(newMessages, i, 0)
        }

        return newMessages.filter { it.isNotEmptyMsg() }.toTypedArray()
    }

    /// <summary>
    /// 添加一条慢日志
    /// </summary>
    /// <param name="elem">待添加的慢日志</param>
    /// <returns>添加成功，返回true，添加失败，返回false</returns>
    fun add(elem: SlowLogElem): Boolean {
        // 少于最后一次记录的最小执行时间的不进行记录
        if (_minExecTime >= elem.execTime)
            return false
        // 结构相同，但相同结构写入过，不重复记录
        if (_count == _messages.size && elem.equalsCommand(_lastCommand)) {
            if (elem.execTime <= _lastCommand.execTime)
                return false
            else {
                _lastCommand.execTime = elem.execTime
                _lastCommand.profileLogData = elem.profileLogData
                changeMinHeap(_messages)
                _minExecTime = _messages[0].execTime
            }
            return true
        }

        // 结构相同的已经写入过，替换之
        val sameElem = _messages.firstOrNull { elem.equalsCommand(it) }
        if (sameElem == null) {
            if (_count < _messages.size) {
                // The array fills from the end: with top 3, entries go to indexes 2, 1, then 0.
                _messages[_messages.size - _count - 1] = elem
                _count++
                if (_count == _messages.size) {
                    changeMinHeap(_messages)
                    _minExecTime = _messages[0].execTime
                    _lastCommand = elem
                }
                return true
            }

            // 将耗时最低的替换为当前的
            _messages[0] = elem
            // 构建最小堆的顶部的元素为耗时最低的
            changeMinHeap(_messages)
            _minExecTime = _messages[0].execTime
            _lastCommand = elem
            return true
        }

        if (elem.execTime > sameElem.execTime) {
            sameElem.execTime = elem.execTime
            sameElem.profileLogData = elem.profileLogData
            if (_count == _messages.size) {
                changeMinHeap(_messages)
                _minExecTime = _messages[0].execTime
                _lastCommand = sameElem
            }
            return true
        }
        // A duplicate that is not slower is rejected. Once the array is full, it becomes
        // _lastCommand, so the next identical command is caught by the early check.
        if (_count == _messages.size)
            _lastCommand = sameElem
        return false
    }

    fun add(profileLogData: ProfileLogData, cubeName: String): Boolean = add(SlowLogElem(profileLogData, cubeName))

    /// <summary>
    /// 将数组修改为最小堆
    /// </summary>
    /// <param name="arr">要处理的数组</param>
    private fun changeMinHeap(arr: Array<SlowLogElem>) {
        val start = (arr.size - 1) / 2
        for (i in start downTo 0) {
            minHeap(arr, arr.size, i)
        }
    }

    /// <summary>
    /// 将数组调成最小堆
    /// </summary>
    /// <param name="arr">要调整的数组</param>
    /// <param name="size">要调整为大小</param>
    /// <param name="index">要调整的节点的索引</param>
    private fun minHeap(arr: Array<SlowLogElem>, size: Int, index: Int) {
        // Sifts index down by swapping it with its smaller child until neither child is smaller.
        // Only positions below size count, so heap sort leaves the sorted tail alone.
        val leftNode = 2 * index + 1         // 当前节点左子树的索引
        val rightNode = 2 * index + 2        // 当前节点右子树的索引

        var min = index
        if (leftNode < size && arr[leftNode].execTime < arr[min].execTime)
            min = leftNode

        if (rightNode < size && arr[rightNode].execTime < arr[min].execTime)
            min = rightNode

        // 交换值
        if (min != index) {
            val temp = arr[min]
            arr[min] = arr[index]
            arr[index] = temp

            // 调整树
            minHeap(arr, size, min)
        }
    }
}
