/*
 * Holds one shared log OutputStream and pushes each new value to the registered listeners; every
 * access locks on the registry object.
 */
package app.logging

import java.io.OutputStream
import java.util.LinkedList
import kotlin.properties.Delegates

object LogStreamRegistry {
    interface StreamListener {
        fun onStreamChanged(stream: OutputStream?)
    }

    @JvmStatic
    @get:Synchronized
    @set:Synchronized
    var stream: OutputStream? by Delegates.observable(null) { _, _, newValue ->
        val iterator = listeners.descendingIterator()
        // Listeners run newest-first on the setting thread while the lock is held, and must not
        // add or remove listeners from inside the callback.
        while (iterator.hasNext()) {
            iterator.next().onStreamChanged(newValue)
        }
    }

    private val listeners = LinkedList<StreamListener>()

    @JvmStatic
    @Synchronized
    fun addListener(listener: StreamListener) {
        listeners.add(listener)
    }

    @JvmStatic
    @Synchronized
    fun removeListener(listener: StreamListener) {
        listeners.remove(listener)
    }
}
