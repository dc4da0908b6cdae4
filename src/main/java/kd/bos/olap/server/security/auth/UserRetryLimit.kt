/*
 * Holds a shared retry counter and an epoch-millisecond unlock time, which freeLockTimeToString
 * shows in the default time zone.
 */
package kd.bos.olap.server.security.auth

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

class UserRetryLimit(val retryCount: AtomicInteger, @Volatile var freeLockTime: Long) {
    fun freeLockTimeToString(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(freeLockTime))
    }
}
