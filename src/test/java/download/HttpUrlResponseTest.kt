/*
 * Checks the error message HttpUrlResponse builds from the URL and status when a throwaway local
 * server answers a 404 with no body.
 */
package download

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpUrlResponseTest {

    @Test
    fun failureWithoutABodyIsReportedWithItsStatus() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 sends no body at all, so the expected message can only come from the
        // status line.
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(404, -1); exchange.close() }
        server.start()
        try {
            val url = URL("http://127.0.0.1:${server.address.port}/file")
            val response = HttpUrlResponse(url.openConnection() as HttpURLConnection)
            assertEquals("Unable to fetch $url. Failed with 404\n", response.errorMessage)
            response.close()
        } finally {
            server.stop(0)
        }
    }
}
