/*
 * Encrypts everything written to it through a Cipher and passes the cipher's output on to the
 * wrapped stream. Writes call update, and close calls doFinal once before closing the wrapped
 * stream.
 */
package com.dralevel.android.accessframework

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.GeneralSecurityException
import javax.crypto.Cipher

internal class EncryptingOutputStream(out: OutputStream, private val cipher: Cipher) : FilterOutputStream(out) {

	/**
	 * Makes close idempotent, so doFinal runs only once.
	 */
	private var closed = false

	private val singleByte = ByteArray(1)

	// The cipher is finished once, here, so the whole output decrypts as one stream.
	@Throws(IOException::class)
	override fun close() {
		if (closed)
			return

		closed = true

		try {
			val finalBytes = cipher.doFinal()
			if (finalBytes != null)
				out.write(finalBytes)
		} catch (e: GeneralSecurityException) {
			throw IOException(e)
		}

		out.close()
	}

	@Throws(IOException::class)
	override fun flush() {
		// Flushing reaches only the wrapped stream, so bytes the cipher holds back for an
		// incomplete block stay there until more data arrives or close is called.
		out.flush()
	}

	@Throws(IOException::class)
	override fun write(b: Int) {

		singleByte[0] = b.toByte()

		val outBytes = cipher.update(singleByte, 0, 1)
		if (outBytes != null)
			out.write(outBytes)
	}

	@Throws(IOException::class)
	override fun write(b: ByteArray) {
		write(b, 0, b.size)
	}

	@Throws(IOException::class)
	override fun write(b: ByteArray, off: Int, len: Int) {

		val outBytes = cipher.update(b, off, len)
		if (outBytes != null)
			out.write(outBytes)
	}
}
