/*
 * Tests RotatingFileOutputStream and the logger hook. The stream writes into the first file of its
 * array until that file holds the byte limit. It then shifts each file one place back, drops the
 * last one and starts the first file afresh. While LogStreamRegistry.stream is set, AppLogger
 * copies its lines there.
 */
package app.logging

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import logging.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LogFilesTest {
    private val dir = Files.createTempDirectory("logs").toFile()
    private val files = Array(3) { File(dir, "log$it.txt") }

    @Test
    fun writesRotateAcrossTheThreeFilesAndDropTheOldest() {
        val stream = RotatingFileOutputStream(files, 10)
        // With a limit of 10, the 30 bytes fill three files in turn. When the 4 more bytes arrive,
        // the oldest ten, the a's, fall off the end.
        stream.write("aaaaaaaaaabbbbbbbbbbcccccccccc".toByteArray())
        stream.write("dddd".toByteArray())
        stream.close()

        assertEquals("dddd", files[0].readText())
        assertEquals("cccccccccc", files[1].readText())
        assertEquals("bbbbbbbbbb", files[2].readText())
    }

    @Test
    fun aRestartAppendsToTheLiveFileUntilItIsFull() {
        RotatingFileOutputStream(files, 10).apply { write("123456".toByteArray()); close() }
        // The second stream appends to the 6 bytes already in files[0]. Four bytes fill it to 10,
        // its contents move to files[1], and "ab" starts a new files[0]. Only one shift happened,
        // so files[2] was never created.
        RotatingFileOutputStream(files, 10).apply { write("7890ab".toByteArray()); close() }

        assertEquals("ab", files[0].readText())
        assertEquals("1234567890", files[1].readText())
        assertFalse(files[2].exists())
    }

    @Test
    fun aSingleFileStartsAgainWhenFull() {
        // The write runs on a daemon thread with a timed join, so a write that never returns fails
        // the test instead of hanging it. With a single file, each full 10 bytes is discarded,
        // which leaves "ccc".
        val writer = thread(isDaemon = true) {
            RotatingFileOutputStream(arrayOf(files[0]), 10).apply { write("aaaaaaaaaabbbbbbbbbbccc".toByteArray()); close() }
        }
        writer.join(5_000)
        assertFalse("the write never ends", writer.isAlive)
        assertEquals("ccc", files[0].readText())
    }

    @Test
    fun loggerLinesReachTheRegisteredStream() {
        val stream = ByteArrayOutputStream()
        LogStreamRegistry.stream = stream
        try {
            AppLogger.info("Tag", "first line")
            AppLogger.error("Tag", "failed", IllegalStateException("boom"))
        } finally {
            LogStreamRegistry.stream = null
        }
        // This line is logged after the stream was cleared, so it must not appear.
        AppLogger.info("Tag", "not logged to the stream")

        val text = stream.toString()
        // Each line starts with a date, a time with milliseconds, the level letter and the tag. An
        // error line is followed by the exception's text.
        assertTrue(text, Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} I/Tag: first line\n""").containsMatchIn(text))
        assertTrue(text, text.contains("E/Tag: failed\njava.lang.IllegalStateException: boom"))
        assertFalse(text.contains("not logged"))
    }
}
