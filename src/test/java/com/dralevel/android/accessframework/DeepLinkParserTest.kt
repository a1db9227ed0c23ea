/*
 * Checks DeepLinkParser.parseInvitation on links built by AccessServer.invitationLink. A good link
 * yields a bundle of all six fields. Any change to the scheme, the host or the query yields null.
 */
package com.dralevel.android.accessframework

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import server.AccessServer

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class DeepLinkParserTest {
    private val guid = ByteArray(16) { it.toByte() }
    private val key = ByteArray(16) { (0xA0 + it).toByte() }
    /**
     * 70000 is above 65535, so the last check shows the person id comes back whole rather than cut
     * to 16 bits.
     */
    private val link = AccessServer.invitationLink("Office", guid, key, "admin@office.example", 3, 70000)

    private fun parse(uri: String) = DeepLinkParser.parseInvitation(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    @Test
    fun readsEveryFieldOfAnInvitation() {
        val fields = parse(link)!!
        assertEquals("Office", fields.getString(DeepLinkParser.KEY_SERVER_NAME))
        assertArrayEquals(guid, fields.getByteArray(DeepLinkParser.KEY_SERVER_GUID))
        assertArrayEquals(key, fields.getByteArray(DeepLinkParser.KEY_SERVER_SECRET))
        assertEquals("admin@office.example", fields.getString(DeepLinkParser.KEY_SERVER_EMAIL))
        assertEquals(3, fields.getInt(DeepLinkParser.KEY_PERSON_TYPE))
        assertEquals(70000, fields.getInt(DeepLinkParser.KEY_PERSON_ID))
    }

    @Test
    fun rejectsForeignMalformedTamperedAndUnknownLinks() {
        val query = link.substringAfter('?')
        assertNull(parse("https://www.accessvendor.example?$query"))
        assertNull(parse("spnx://www.other.example?$query"))
        // A trailing non-hex character is refused, and so is a trailing extra digit.
        assertNull(parse("spnx://www.accessvendor.example?${query}z"))
        assertNull(parse("spnx://www.accessvendor.example?${query}0"))
        // One bit flipped in the server GUID: the signature no longer matches.
        val tampered = query.substring(0, 40) + (query[40].digitToInt(16) xor 1).toString(16) + query.substring(41)
        assertNull(parse("spnx://www.accessvendor.example?$tampered"))
        // The first two characters of the query are replaced with 02, which the parser must not
        // accept.
        assertNull(parse("spnx://www.accessvendor.example?02" + query.substring(2)))
    }
}
