/*
 * Checks ServerDataProvider and ServerInfo. Entries added to one provider and committed must be
 * readable by a new provider and also by one that already existed. ServerInfo.fromBundle and
 * ServerGuid must enforce their input rules.
 */
package app.invitation.open

import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import testing.Phone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ServerStoreTest {
    /**
     * Builds entries whose GUID and key are each one byte repeated 16 times, with person type 1
     * and id 7, so equal arguments give equal entries.
     */
    private fun server(name: String, guidByte: Int, keyByte: Int, email: String = "admin@office.example") =
        ServerInfo(name, ServerGuid(ByteArray(16) { guidByte.toByte() }), ByteArray(16) { keyByte.toByte() }, email, 1, 7)

    @Test
    fun serversSurviveInTheFileAndTheLaterOfOneGuidWins() {
        val app = Phone.start()
        val writer = ServerDataProvider(app)
        writer.addServer(server("Офис", 1, 0x11))
        writer.addServer(server("Plant", 2, 0x22))
        // This has the same GUID as "Plant" but another key. The key read back is 0x33, so the
        // later add replaced the earlier one.
        writer.addServer(server("Plant B", 2, 0x33))
        assertEquals(true, writer.commit())

        val reader = ServerDataProvider(app)
        // A new provider has to load from the file. The Cyrillic name must come back unchanged for
        // the two entries to be equal.
        assertEquals(server("Офис", 1, 0x11), reader.findServer(ServerGuid(ByteArray(16) { 1 })))
        assertArrayEquals(ByteArray(16) { 0x33 }, reader.findServer(ServerGuid(ByteArray(16) { 2 }))!!.serverKey)
        assertNull(reader.findServer(ServerGuid(ByteArray(16) { 3 })))
    }

    @Test
    fun otherInstancesReloadAfterACommit() {
        val app = Phone.start()
        val other = ServerDataProvider(app)
        // This lookup runs before the commit, so other has already loaded an empty view and must
        // reload to see the new entry.
        assertNull(other.findServer(ServerGuid(ByteArray(16) { 1 })))

        ServerDataProvider(app).apply { addServer(server("Office", 1, 0x11)) }.commit()
        // Draining the main looper lets whatever the commit posted there run before other is asked
        // again.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(server("Office", 1, 0x11), other.findServer(ServerGuid(ByteArray(16) { 1 })))
    }

    @Test
    fun serverInfoNeedsEveryFieldA16ByteKeyAndAnEmail() {
        val fields = Bundle().apply {
            putString("serverName", "Office")
            putByteArray("serverGUID", ByteArray(16))
            putByteArray("serverKey", ByteArray(16))
            putString("serverEmail", "admin@office.example")
            putInt("personType", 1)
        }
        // With personId missing, fromBundle returns null rather than throwing.
        assertNull(ServerInfo.fromBundle(fields))
        fields.putInt("personId", 7)
        assertEquals(7, ServerInfo.fromBundle(fields)!!.personId)

        // Each case copies the now valid bundle and spoils one field. Bad values throw
        // IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException::class.java) { ServerInfo.fromBundle(Bundle(fields).apply { putByteArray("serverKey", ByteArray(15)) }) }
        assertThrows(IllegalArgumentException::class.java) { ServerInfo.fromBundle(Bundle(fields).apply { putString("serverEmail", "admin") }) }
        assertThrows(IllegalArgumentException::class.java) { ServerGuid(ByteArray(15)) }
    }
}
