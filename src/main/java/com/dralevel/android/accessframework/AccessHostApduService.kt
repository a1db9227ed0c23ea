/*
 * Emulates an NFC card that runs an access-control exchange with a reader. The first APDU must
 * match the fixed SELECT command, and every later APDU is parsed as a wrapped command. A handshake
 * authenticates the reader with an AES key from AccessController and creates a SecureSession,
 * whose encrypting streams carry the later session messages. The selected flag, the session and
 * the pending credential persist across APDUs, and deactivation clears all three after reporting
 * any unfinished credential.
 */
package com.dralevel.android.accessframework

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import app.about.AndroidIdUtils
import androidx.core.os.bundleOf
import arrayutil.rotate
import ioutil.readByteArray
import ioutil.readMatches
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.asKotlinRandom
import logging.AppLogger

internal class AccessHostApduService : HostApduService() {

	/**
	 * Keeps the reader's info bundle with the credential identifier, so the final result is
	 * reported against the same reader.
	 */
	private class CredentialInfo(val info: Bundle, val identifier: ByteArray)

	private var accessController: AccessController? = null
	/**
	 * Stays false until the SELECT APDU matches, and decides whether processCommandApdu parses a
	 * select or a wrapped command.
	 */
	private var selected = false
	/**
	 * Only handleAuthenticate sets this, and session messages are refused while it is null or not
	 * a SecureSession.
	 */
	private var session: SecureChannel? = null
	/**
	 * Holds a credential whose result has not been reported yet; every reporting path clears it,
	 * so each result is reported once.
	 */
	private var credential: CredentialInfo? = null

	@Throws(IOException::class)
	private fun handleSelect(input: InputStream, output: OutputStream): Boolean {
		if (input.readMatches(SELECT_AID_CMD)) {
			output.write(CHALLENGE_DATA)
			output.write(SUCCESS_RESPONSE)
			selected = true
			return true
		}
		return false
	}

	/**
	 * DataInputStream reads straight through, so input is left just past the 0x01 marker when it
	 * is passed on.
	 */
	private fun handleWrappedCommand(input: InputStream, output: OutputStream): Boolean =
		if ((input as? DataInputStream ?: DataInputStream(input)).readByte() == 0x01.toByte())
			handleSessionCommand(input, output)
		else
			false

	private fun handleAuthenticate(input: InputStream, output: OutputStream): Boolean {

		val readerData = DataInputStream(input)

		// The reader header is 25 bytes, read big-endian: two unsigned 16-bit revisions, a 4-byte
		// serial, one properties byte and a 16-byte server GUID.
		val hwRevision = readerData.readUnsignedShort()
		val fwRevision = readerData.readUnsignedShort()
		val serialNumber = readerData.readByteArray(4)
		val readerProperties = readerData.readUnsignedByte()
		val serverGuid = readerData.readByteArray(16)

		val cipher = Cipher.getInstance("AES/CBC/NoPadding")
		val iv = IvParameterSpec(ByteArray(16) { 0x00.toByte() })

		// The bundle is built once, and that same bundle goes to readCredentials, into the stored
		// credential and to onIdentificationStarted.
		val readerInfo = lazy {
			bundleOf(
				"infoSource" to 1,
				"hwRev" to hwRevision,
				"fwRev" to fwRevision,
				"serialNumber" to serialNumber,
				"serverGUID" to serverGuid,
				"properties" to readerProperties)
		}

		val controller = accessController ?: return false

		val credentials = controller.readCredentials(readerInfo.value)
		// A lone 0x01 tells the reader there is no credential for it, and no session is created.
		if (credentials == null) {
			output.write(0x01)
			return true
		}

		val encryptionKey = SecretKeySpec(credentials.key, "AES")

		cipher.init(Cipher.DECRYPT_MODE, encryptionKey, iv)
		run {
			val inputToRead = CipherInputStream(input, cipher)
			val readerChallenge = DataInputStream(inputToRead).readByteArray(cipher.blockSize)

			val cardChallenge = randomSource.nextBytes(cipher.blockSize)

			// The reply is a plain 0x00 followed by 32 encrypted bytes: the reader challenge
			// rotated by one position, then a fresh 16-byte card challenge.
			val rotatedReaderChallenge = readerChallenge.rotate(1)

			output.run {
				write(0x00)
				cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, iv)
				val outputToWrite = CipherOutputStream(this, cipher)
				outputToWrite.write(rotatedReaderChallenge)
				outputToWrite.write(cardChallenge)
				outputToWrite.flush()
				flush()
			}

			// Both challenges are handed to the SecureSession that handles later encrypted session
			// messages.
			session = SecureSession(encryptionKey, readerChallenge, cardChallenge)
		}

		credential = CredentialInfo(readerInfo.value, credentials.identifier)
		controller.onIdentificationStarted(readerInfo.value)

		return true
	}

	@Throws(IOException::class)
	private fun handleSendIdentifier(output: OutputStream): Boolean {
		val controller = accessController ?: return false
		val currentCredential = credential ?: return false

		output.write(0x00)
		output.write(currentCredential.identifier)
		// Result code 0 reports success, and clearing the credential afterwards stops
		// onDeactivated from reporting it again.
		controller.handleResult(currentCredential.info, 0)

		credential = null
		return true
	}

	// Code 0 is acknowledged; code 1 also reports the reset for the current credential
	@Throws(IOException::class)
	private fun handleReset(input: InputStream, output: OutputStream): Boolean {
		val code = DataInputStream(input).readByte()
		when (code) {
			0.toByte() -> output.write(0x00)
			1.toByte() -> {
				val controller = accessController ?: return false
				val currentCredential = credential ?: return false

				output.write(0x00)
				controller.handleResult(currentCredential.info, 0x03020001)

				credential = null
				return true
			}
			else -> return false
		}
		return true
	}

	@Throws(IOException::class, GeneralSecurityException::class)
	private fun handleSessionCommand(input: InputStream, output: OutputStream): Boolean {
		val command = DataInputStream(input)

		// Sub-command 0x00 is a plaintext handshake, and 0x01 is an encrypted session message.
		return when (command.readByte()) {
			0x00.toByte() -> handleHandshake(input, output)
			0x01.toByte() -> {
				val session = session as? SecureSession ?: return false
				val secureInput = session.decryptStream(input)
				val secureOutput = session.encryptStream(output)

				try {
					handleSessionMessage(secureInput, secureOutput)
				} finally {
					// The stream is closed in finally, so the encrypting stream is finished even
					// when handling throws.
					secureOutput.close()
				}
			}
			else -> false
		}
	}

	@Throws(IOException::class, GeneralSecurityException::class)
	private fun handleHandshake(input: InputStream, output: OutputStream): Boolean {
		// Every handshake drops the current session, so session messages are refused until an
		// authenticate succeeds.
		session = null

		when (input.read().toByte()) {
			0x01.toByte() -> return handleAuthenticate(input, output)
			0xFF.toByte() -> return handleReset(input, output)
			else -> return false
		}
	}

	@Throws(IOException::class)
	private fun handleSessionMessage(input: InputStream, output: OutputStream): Boolean {
		val command = DataInputStream(input)

		// Inside the encrypted channel, 0x02 requests the identifier and 0xFF resets.
		return when (command.readByte()) {
			0x02.toByte() -> handleSendIdentifier(output)
			0xFF.toByte() -> handleReset(input, output)
			else -> false
		}
	}

	override fun onCreate() {
		super.onCreate()
		accessController = AccessFrameworkProvider.getInstance(this)
	}

	override fun onDeactivated(reason: Int) {
		credential?.let {
			// The deactivation reason is OR-ed with 0x4000000, so reason 1 is reported as
			// 0x4000001.
			accessController?.handleResult(it.info, reason or 0x4000000)
			credential = null
		}

		session = null
		selected = false
	}

	override fun onDestroy() {
		super.onDestroy()
		accessController = null
	}

	override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray? {
		AppLogger.debug(TAG, "command APDU: ${commandApdu?.let(AndroidIdUtils::toHex)}, extras: $extras")

		// A null APDU, a handler that returns false, or an EOFException from a truncated APDU all
		// give a null response, while other exceptions propagate.
		val response = commandApdu?.let { request ->
			try {
				request.inputStream().use { input ->
					ByteArrayOutputStream().use { output ->
						val result =
							if (selected)
								handleWrappedCommand(input, output)
							else
								handleSelect(input, output)

						if (result) {
							output.flush()
							output.toByteArray()
						} else
							null
					}
				}
			} catch (e: EOFException) {
				AppLogger.error(TAG, "", e)
				null
			}
		}

		AppLogger.debug(TAG, "response APDU: ${response?.let(AndroidIdUtils::toHex)}")

		return response
	}

	companion object {
		private val SELECT_AID_CMD = byteArrayOf(
			0x00, 0xA4.toByte(), 0x04, 0x00, 0x10,
			0xf4.toByte(), 0xff.toByte(), 0x13, 0xc9.toByte(), 0x85.toByte(), 0x58, 0xb8.toByte(), 0xa0.toByte(), 0x1e, 0xa9.toByte(),
			0xe6.toByte(), 0x32, 0x9f.toByte(), 0xdc.toByte(), 0xeb.toByte(), 0x19, 0x00)

		private val SUCCESS_RESPONSE = byteArrayOf(0x90.toByte(), 0x00)

		private val randomSource = SecureRandom().asKotlinRandom()

		// Random bytes sent back in reply to the SELECT command
		private val CHALLENGE_DATA = randomSource.nextBytes(8)

		internal const val TAG = "AccessHostApduService"
	}
}
