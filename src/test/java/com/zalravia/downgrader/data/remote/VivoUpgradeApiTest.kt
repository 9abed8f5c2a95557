/*
 * Exercises VivoUpgradeApi against a loopback HttpServer. Its /query handler stores the request
 * body and replies with whatever status and body the test fields hold at that moment. The first
 * test checks how a success reply maps onto FirmwarePackage and how the credential is sent. The
 * second test sets up each failure through one helper and compares the QueryError it produces.
 * Robolectric runs the tests so that org.json works, since the plain Android unit-test jar only
 * stubs it.
 */
package com.zalravia.downgrader.data.remote

import com.sun.net.httpserver.HttpServer
import com.zalravia.downgrader.domain.model.FirmwarePackage
import com.zalravia.downgrader.domain.model.QueryError
import com.zalravia.downgrader.domain.model.QueryException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VivoUpgradeApiTest {
    @Volatile private var status = 200
    @Volatile private var answer = ""
    @Volatile private var request = ""

    /**
     * Port 0 asks the system for a free port, and server.address.port below reads that port back.
     * A backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        .apply {
            createContext("/query") { exchange ->
                request = exchange.requestBody.readBytes().decodeToString()
                val bytes = answer.toByteArray()
                // The body length is announced before the body is written. An empty answer gives a
                // length of 0, which HttpServer sends as a chunked response.
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    /**
     * The handler only serves /query, so the api has to reach that path from this base URL.
     */
    private val api = VivoUpgradeApi("http://127.0.0.1:${server.address.port}/")

    /**
     * JUnit creates a new instance for each test, so each test has its own server, and stop(0)
     * shuts it down at once.
     */
    @After
    fun stopServer() = server.stop(0)

    @Test
    fun queryReturnsThePackageTheServiceAnswersForTheCredential() {
        // fileSize is 5,000,000,000, which is above Int.MAX_VALUE (2,147,483,647). The api
        // therefore has to read it as a Long to get 5_000_000_000L.
        answer = """{"code":0,"msg":"ok","data":{"systemVersion":"PD_A_13.1","androidVersion":"13",
            "romVersion":"13.5","sha256":"${"ab".repeat(32)}","fileSize":5000000000,
            "releaseTime":"2024-03-18 10:00:00","downloadUrl":"http://host/files/a.zip",
            "certificate":"-----BEGIN-----\nQUJD\n-----END-----"}}"""

        // The credential contains quotes, so the JSON-parse check at the end shows the api escapes
        // it instead of splicing it into the request text.
        val firmware = api.query("CRED-\"1\"")

        assertEquals(
            FirmwarePackage(
                systemVersion = "PD_A_13.1",
                androidVersion = "13",
                romVersion = "13.5",
                sha256 = "ab".repeat(32),
                fileSizeBytes = 5_000_000_000L,
                releaseTime = "2024-03-18 10:00:00",
                downloadUrl = "http://host/files/a.zip",
                certificate = "-----BEGIN-----\nQUJD\n-----END-----",
            ),
            firmware,
        )
        assertEquals("CRED-\"1\"", JSONObject(request).getString("credential"))
    }

    @Test
    fun failuresBecomeTheMatchingQueryError() {
        // This helper sets the reply for the next request, calls query on the target, and returns
        // the error carried by the QueryException that query must throw. The target parameter lets
        // the last case use a second api.
        fun errorFor(httpStatus: Int, body: String, target: VivoUpgradeApi = api): QueryError {
            status = httpStatus
            answer = body
            return assertThrows(QueryException::class.java) { target.query("CRED") }.error
        }
        // The reply has code 0 but no downloadUrl, and also no sha256, fileSize or certificate.
        val missingUrl = """{"code":0,"data":{"systemVersion":"1","androidVersion":"13",
            "romVersion":"1","releaseTime":"now"}}"""
        // Binding a socket and closing it at once yields a loopback port with nothing listening on
        // it.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

        // A non-2xx status becomes HttpStatus carrying that code, and the body is ignored.
        assertEquals(QueryError.HttpStatus(503), errorFor(503, "busy"))
        assertEquals(
            QueryError.ServerRejected(1002, "unknown credential"),
            errorFor(200, """{"code":1002,"msg":"unknown credential"}"""),
        )
        // A 200 reply is still rejected when its body is not JSON or lacks the package fields.
        assertEquals(QueryError.InvalidResponse, errorFor(200, "<html>not json</html>"))
        assertEquals(QueryError.InvalidResponse, errorFor(200, missingUrl))
        assertEquals(
            QueryError.Network,
            errorFor(200, "", VivoUpgradeApi("http://127.0.0.1:$closedPort/")),
        )
    }
}
