/*
 * Counts failed attempts per user name in a concurrent map and locks a user once the count reaches
 * retryLimitCount, for freeTimeUnit minutes. checkLock rejects calls while the lock holds and
 * clears an expired lock. increase records a failure and starts the lock when the limit is
 * reached. remove drops the user's entry.
 */
package kd.bos.olap.server.security.auth

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olap.tools.Res

class RetryLimitCache {
    private val retryLimitCache = ConcurrentHashMap<String, UserRetryLimit>()
    fun checkLock(userName: String) {
        val userLimit = retryLimitCache[userName]
        if (userLimit != null && userLimit.retryCount.get() >= retryLimitCount) {
            // While locked, each rejected call raises the count and pushes the unlock time
            // forward. For example, a count of 10 becomes 11 and the lock runs to now plus 10
            // minutes. From a count of 30 the lock is set to now plus 30 minutes.
            if (System.currentTimeMillis() < userLimit.freeLockTime) {
                val currentLimitCount = userLimit.retryCount.incrementAndGet()
                if (currentLimitCount >= retryLimitCount * 3) {
                    userLimit.freeLockTime = System.currentTimeMillis() + (freeTimeUnit * 60 * 1000 * 3).toLong()
                } else if (currentLimitCount >= retryLimitCount) {
                    userLimit.freeLockTime = System.currentTimeMillis() + (freeTimeUnit * 60 * 1000).toLong()
                    throw Res.getRuntimeException(
                            Res.retryLimitCacheException_1,
                            userLimit.freeLockTimeToString()
                    )
                }
                throw Res.getRuntimeException(Res.retryLimitCacheException_1, userLimit.freeLockTimeToString())
            } else {
                // free
                userLimit.retryCount.set(0)
                userLimit.freeLockTime = 0
            }
        }
    }

    fun increase(userName: String) {
        // The first failure inserts a count of 1 and returns early, because putIfAbsent yields
        // null. Later failures increment the existing counter, so the tenth sets a 10-minute lock
        // and throws.
        val userLimit = retryLimitCache.putIfAbsent(
                userName,
                UserRetryLimit(AtomicInteger(1), 0)
        ) ?: return
        val count = userLimit.retryCount.incrementAndGet()
        if (count >= retryLimitCount) {
            userLimit.freeLockTime = System.currentTimeMillis() + (freeTimeUnit * 60 * 1000).toLong()
            throw Res.getRuntimeException(Res.retryLimitCacheException_1, userLimit.freeLockTimeToString())
        }
    }

    fun remove(userName: String) = retryLimitCache.remove(userName)
    fun get(userName: String) = retryLimitCache[userName]

    companion object {
        // 连续失败多少次后锁定
        const val retryLimitCount = 10
        // 锁定时长单位（分钟）
        const val freeTimeUnit = 10
    }
}
