/*
 * Stream helpers for reading fixed-length fields and checking expected byte sequences.
 */
package ioutil

import java.io.DataInputStream
import java.io.InputStream

/** Reads exactly [length] bytes, or throws EOFException. */
fun DataInputStream.readByteArray(length: Int): ByteArray = ByteArray(length).also { readFully(it) }

/** Reads as many bytes as [expected] holds and answers whether they are those bytes. */
fun InputStream.readMatches(expected: ByteArray): Boolean {
    var matches = true
    for (b in expected) {
        val read = read()
        if (read < 0) return false
        // Reading goes on after a mismatch, so all of expected is consumed unless the stream ends
        // first, in which case the answer is false.
        if (read.toByte() != b) matches = false
    }
    return matches
}
