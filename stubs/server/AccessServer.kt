package server

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Stand-in for the access control server (not part of the app), which mails invitation links to
 * the people it registers. It makes such a link for one server: version 1, a nonce, then the
 * fields (name, GUID, key, email, person type, person id), the end mark and the MD5 signature of
 * the fields, all XORed with a key stream from MD5(nonce + salt).
 */
object AccessServer {
    private val salt = "spnx".toByteArray()

    /** The link; [withoutField] leaves out the field of that code (1 to 6), as an older server may. */
    fun invitationLink(name: String, guid: ByteArray, key: ByteArray, email: String, personType: Int, personId: Int,
                       withoutField: Int = 0, nonce: ByteArray = ByteArray(4).also(SecureRandom()::nextBytes)): String {
        val fields = ByteArrayOutputStream()
        fun field(code: Int, data: ByteArray) {
            if (code == withoutField) return
            fields.write(code)
            fields.write(data.size)
            fields.write(data)
        }
        field(1, name.toByteArray())
        field(2, guid)
        field(3, key)
        field(4, email.toByteArray())
        field(5, byteArrayOf(personType.toByte()))
        field(6, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(personId).array())
        val signature = MessageDigest.getInstance("MD5").digest(fields.toByteArray())
        val plain = fields.toByteArray() + byteArrayOf(7, 16) + signature

        val stream = MessageDigest.getInstance("MD5").digest(nonce + salt)
        val sealed = ByteArray(plain.size) { (plain[it].toInt() xor stream[it % stream.size].toInt()).toByte() }
        val payload = byteArrayOf(1) + nonce + sealed
        return "spnx://www.accessvendor.example?" + payload.joinToString("") { "%02x".format(it) }
    }
}
