/*
 * Brings up the whole network with startNetwork and then drives it from outside as the web pages
 * and their clients would, over HTTP and socket.io. It follows one booking of room type
 * aroomtypeid_3 at HotelA by CorpA: room search, availability, booking, check-in, check-out, and
 * then cash-out and the error answers. The helpers text, json and statuses do the HTTP work. Each
 * step relies on the state the previous steps left on the ledger, so the assertions only hold in
 * this order.
 */
package com.fenrinex.hrs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.socket.client.IO
import io.socket.client.Socket
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.testing.driver.driver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** The network as the start brings it up, driven over HTTP and socket.io like the pages and their clients do. */
class NetworkTest {
    private val mapper = ObjectMapper()

    /**
     * With a body, setting doOutput makes HttpURLConnection send a POST carrying the body as JSON;
     * without one, the request is a plain GET.
     */
    private fun text(address: NetworkHostAndPort, path: String, body: Any? = null): String {
        val connection = URL("http://$address/$path").openConnection() as HttpURLConnection
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { mapper.writeValue(it, body) }
        }
        // getInputStream throws for an HTTP error status, so the failure cases later in the test
        // must arrive as ordinary JSON answers with a success status.
        return connection.inputStream.use { it.reader().readText() }
    }

    /**
     * Only JSON endpoints get the api/ prefix here; the whoami and page requests call text with
     * their full path.
     */
    private fun json(address: NetworkHostAndPort, path: String, body: Any? = null): JsonNode = mapper.readTree(text(address, "api/$path", body))

    /**
     * Returns the status string of every accommodation in the order the endpoint lists them, so
     * listOf("BOOKED") also asserts there is exactly one.
     */
    private fun statuses(address: NetworkHostAndPort, api: String) =
            json(address, "$api/accommodations")["accommodations"].map { it["accommodation"]["status"].asText() }

    @Test
    fun `the started network serves every job over HTTP and pushes availability over socket-io`() = driver(driverParameters) {
        val web = startNetwork()
        val hotel = web.getValue("HotelA")
        val corp = web.getValue("CorpA")
        assertEquals("CorpA", text(corp, "api/travelmanager/whoami"))
        assertEquals("Luke, I'm your father", json(hotel, "reception/test")["message"].asText())
        assertTrue(text(hotel, "web/reception/").contains("/api/reception/") && text(corp, "web/travelmanager/").contains("/api/travelmanager/"))

        val events = LinkedBlockingQueue<String>()
        val connected = CountDownLatch(1)
        val socket = IO.socket("http://localhost:9097")
        socket.on(Socket.EVENT_CONNECT) { connected.countDown() }.on("availableEvent") { events.add(it[0].toString()) }
        socket.connect()
        // The latch makes sure the client is connected before the room search, so the
        // availableEvent that the search triggers is not missed.
        assertTrue("socket.io connects", connected.await(30, SECONDS))

        val from = System.currentTimeMillis()
        // The window is two days of milliseconds (172,800,000), which is why the twin's expected
        // price is 2 * 8000 cents.
        val to = from + 2 * 24 * 60 * 60 * 1000L
        val rooms = json(corp, "travelmanager/rooms?dateFrom=$from&dateTo=$to")
        // single throws unless exactly one listed room has the id aroomtypeid_3.
        val twin = rooms["rooms"].single { it["room"]["id"].asText() == "aroomtypeid_3" }
        assertEquals(8, rooms["rooms"].size())
        assertEquals(2 * 8000, twin["priceCents"].asLong())
        // poll gives null if no event arrives within 60 seconds, and then the test cannot pass.
        val event = mapper.readTree(events.poll(60, SECONDS))
        assertEquals(rooms["trackingId"], event["trackingId"])
        socket.close()

        // Sends the twin exactly as the corporate listing returned it, with a new tracking id; the
        // answer echoes that id together with the room type and hotel.
        val availability = json(hotel, "reception/availability", mapOf("dateFrom" to from, "dateTo" to to, "trackingId" to "t1", "rooms" to listOf(twin)))
        assertEquals("""[{"trackingId":"t1","roomTypeId":"aroomtypeid_3","hotelId":"HotelA","available":true}]""", availability.toString())

        fun book(hotelId: String) = json(corp, "travelmanager/accommodations", mapOf("did" to "Jane Traveller", "roomtype_id" to "aroomtypeid_3",
                "hotel_id" to hotelId, "dateFrom" to from, "dateTo" to to))
        // An unknown hotel id is reported as success false in the JSON, not as an HTTP error.
        assertEquals(false, book("HotelZ")["success"].asBoolean())
        val booking = book("HotelA")
        val id = booking["accommodationId"].asText()
        assertEquals(listOf("BOOKED"), statuses(corp, "travelmanager"))
        assertEquals(listOf("BOOKED"), statuses(hotel, "reception"))

        assertTrue(json(hotel, "reception/checkin", mapOf("accommodationId" to id))["success"].asBoolean())
        assertEquals(listOf("CHECKEDIN"), statuses(corp, "travelmanager"))
        assertTrue(json(hotel, "reception/checkout", mapOf("accommodationId" to id))["success"].asBoolean())
        assertEquals(listOf("CHECKEDOUT"), statuses(hotel, "reception"))
        // After check-out the hotel holds 16000 cents issued by CorpA, which is the twin's 2 *
        // 8000 price.
        assertEquals("""[{"issuer":"CorpA","amountCents":16000}]""", json(hotel, "reception/assets")["assets"].toString())

        // Cashing out 6000 leaves the hotel 16000 - 6000 = 10000 cents and gives CorpA 6000.
        // CorpA's balance is read through the reception path on CorpA's own server.
        assertTrue(json(hotel, "reception/cashout", mapOf("issuer" to "CorpA", "amountCents" to 6000))["success"].asBoolean())
        assertEquals(10000, json(hotel, "reception/assets")["assets"][0]["amountCents"].asInt())
        assertEquals(6000, json(corp, "reception/assets")["assets"][0]["amountCents"].asInt())

        // Asks for 10001 cents against the remaining 10000, one cent too many.
        val tooMuch = json(hotel, "reception/cashout", mapOf("issuer" to "CorpA", "amountCents" to 10001))
        assertTrue(tooMuch["error"].asText().endsWith("Not enough money: required 10001, found: 10000"))
        val unknownId = json(hotel, "reception/checkin", mapOf("accommodationId" to "no-such-id"))
        assertEquals(false, unknownId["success"].asBoolean())
        val unknownIssuer = json(hotel, "reception/cashout", mapOf("issuer" to "CorpZ", "amountCents" to 1))
        assertEquals("Issuer not found:CorpZ", unknownIssuer["error"].asText())
    }
}
