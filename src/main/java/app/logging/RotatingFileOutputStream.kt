/*
 * Writes a byte stream into files[0] until that file holds maxFileSize bytes, then closes it and
 * shifts each file one index up so that the last one is overwritten. The output file is opened
 * lazily in append mode on the next write, so a file left full by an earlier run is rotated before
 * reuse. A write larger than the space left is split across rotations.
 */
package app.logging

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

internal class RotatingFileOutputStream(files: Array<File>, private val maxFileSize: Long) : OutputStream() {
    private val files: Array<File> = files.copyOf()
    private var currentStream: OutputStream? = null

    private var bytesRemaining: Long = 0

    init {
        check(files.isNotEmpty())
        check(maxFileSize > 0)

        bytesRemaining = maxFileSize
    }

    // Shifts every existing file one slot up, replacing the file in the next slot.
    @Throws(IOException::class)
    private fun rotateFiles() {
        // A single file is itself the last slot, so its content is discarded.
        if (files.size == 1 && files[0].exists() && !files[0].delete()) {
            throw IOException("Failed to delete ${files[0]}")
        }

        // Moving from the second-to-last slot downward empties each destination before it is
        // filled; with three files, files[1] replaces files[2], then files[0] moves to files[1].
        for (i in files.size - 2 downTo 0) {
            val src = files[i]
            val dest = files[i + 1]

            if (src.exists()) {
                if (dest.exists() && !dest.delete()) {
                    throw IOException("Failed to delete $dest")
                }

                if (!src.renameTo(dest)) {
                    throw IOException("Unable to rename $src to $dest")
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun close() {
        if (currentStream != null) {
            currentStream!!.close()
        }
    }

    @Throws(IOException::class)
    override fun flush() {
        if (currentStream != null) {
            currentStream!!.flush()
        }
    }

    @Throws(IOException::class)
    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    @Throws(IOException::class)
    override fun write(bytes: ByteArray) {
        write(bytes, 0, bytes.size)
    }

    @Throws(IOException::class)
    override fun write(bytes: ByteArray, off: Int, len: Int) {
        var bytesWritten = 0

        while (bytesWritten < len) {
            if (currentStream == null) {
                val currentFile = files[0]

                if (currentFile.length() >= maxFileSize) {
                    rotateFiles()
                }

                currentStream = FileOutputStream(currentFile, true)
                bytesRemaining = maxFileSize - currentFile.length()
            }

            // Example: with maxFileSize 100 and files[0] at 70 bytes, a 50-byte write puts 30
            // bytes here, rotates, opens an empty files[0] and writes the other 20.
            val buff = Math.min(bytesRemaining.toInt(), len - bytesWritten)
            currentStream!!.write(bytes, off + bytesWritten, buff)
            bytesRemaining -= buff.toLong()
            bytesWritten += buff

            if (bytesRemaining <= 0) {
                currentStream!!.flush()
                currentStream!!.close()
                currentStream = null
                // After this rotation files[0] does not exist until the next write creates it.
                rotateFiles()
            }
        }
    }
}
