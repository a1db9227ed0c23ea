/*
 * Tracks keys that lapse on their own: each key maps to a coroutine that waits out its period and
 * then removes the key. All map access is synchronized. An expiry removes a key only while its own
 * job is still the one stored, so a restarted period is never cut short by an older job.
 */
package concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * A set of keys, each of which expires after its own period; the expiry runs on [scope].
 */
class TimedGate<K>(private val scope: CoroutineScope) {
    private val expiries = HashMap<K, Job>()

    /** Adds [key] for [periodMs] and answers true, unless it is present already. */
    @Synchronized
    fun tryAcquire(key: K, periodMs: Long): Boolean {
        if (contains(key)) return false
        put(key, periodMs)
        return true
    }

    /** Adds [key], or restarts its period, for [periodMs]. */
    @Synchronized
    fun put(key: K, periodMs: Long) {
        expiries.remove(key)?.cancel()
        // With a lazy start the job is in the map before it can run, so its expire call always
        // finds its own entry, even with a zero period.
        val expiry = scope.launch(start = CoroutineStart.LAZY) {
            delay(periodMs)
            expire(key, coroutineContext.job)
        }
        expiries[key] = expiry
        expiry.start()
    }

    @Synchronized
    fun contains(key: K) = expiries.containsKey(key)

    @Synchronized
    fun remove(key: K) {
        expiries.remove(key)?.cancel()
    }

    @Synchronized
    private fun expire(key: K, expiry: Job) {
        if (expiries[key] === expiry) expiries.remove(key)
    }
}
