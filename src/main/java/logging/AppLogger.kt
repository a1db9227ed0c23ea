/*
 * Funnels every level-specific call into write, which always prints to the platform log and, when
 * LogStreamRegistry holds a stream, also appends a timestamped line there; with a Throwable, its
 * stack trace follows the message.
 */
package logging

import android.util.Log
import app.logging.LogStreamRegistry
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's one logger. Each line goes to android.util.Log and, while one is set, to
 * LogStreamRegistry.stream (the rotating support logs).
 */
object AppLogger {
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

    @JvmStatic
    fun debug(tag: String, message: String) = write(Log.DEBUG, tag, message, null)

    @JvmStatic
    fun info(tag: String, message: String) = write(Log.INFO, tag, message, null)

    @JvmStatic
    @JvmOverloads
    fun warn(tag: String, message: String, error: Throwable? = null) = write(Log.WARN, tag, message, error)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, error: Throwable? = null) = write(Log.ERROR, tag, message, error)

    @JvmStatic
    fun error(message: String, error: Throwable) = error("App", message, error)

    private fun write(priority: Int, tag: String, message: String, error: Throwable?) {
        val text = if (error == null) message else message + '\n' + Log.getStackTraceString(error)
        Log.println(priority, tag, text)
        // The shared stream and timeFormat are touched only under this one lock, so lines from
        // different threads never interleave and the SimpleDateFormat, which is not thread-safe,
        // serves one thread at a time.
        synchronized(LogStreamRegistry) {
            val stream = LogStreamRegistry.stream ?: return
            // Priorities map to a letter by index, clamped to 2..7: Log.WARN, 5, gives 'W',
            // Log.ASSERT, 7, gives 'A', and anything below 2 reads as 'V'.
            val level = "VVVDIWEA"[priority.coerceIn(2, 7)]
            try {
                stream.write("${timeFormat.format(Date())} $level/$tag: $text\n".toByteArray())
                stream.flush()
            } catch (e: IOException) {
                // A failed write is only reported to the platform log, so logging never throws to
                // its caller.
                Log.w("AppLogger", "Log stream write failed", e)
            }
        }
    }
}
