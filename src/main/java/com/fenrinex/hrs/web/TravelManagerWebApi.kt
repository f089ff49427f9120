/*
 * Exposes a JAX-RS resource through which this Corda node books hotel stays, prices every room
 * type for a date range and lists its current accommodations. It uses vault queries over RPC and
 * starts flows with peer nodes found in the network map. Every endpoint answers HTTP 200 and puts
 * a success flag in the body, even on failure. On nodes whose organisation starts with "Corp",
 * init starts a socket.io server. getRooms uses that server to push each hotel's availability
 * answers to all connected clients, without the request waiting for them.
 */
package com.fenrinex.hrs.web

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fenrinex.hrs.data.Accommodation
import com.fenrinex.hrs.data.AccommodationStatus
import com.fenrinex.hrs.data.Rate
import com.fenrinex.hrs.data.RoomType
import com.fenrinex.hrs.data.state.AccommodationState
import com.fenrinex.hrs.data.state.HotelState
import com.fenrinex.hrs.data.state.RateState
import com.fenrinex.hrs.data.state.RoomTypeState
import com.fenrinex.hrs.flow.BookingFlow
import com.fenrinex.hrs.flow.GetAvailabilityFlow
import com.fenrinex.hrs.flow.QueryBuilder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import net.corda.core.messaging.CordaRPCOps
import net.corda.core.messaging.vaultQueryBy
import net.corda.core.node.services.Vault
import net.corda.core.node.services.vault.QueryCriteria
import org.slf4j.LoggerFactory

@Path("travelmanager")
class TravelManagerWebApi(val services: CordaRPCOps) {

    internal val logger = LoggerFactory.getLogger(TravelManagerWebApi::class.java)

    /**
     * Assigned only in init's Corp branch once the server is built; getRooms's push callbacks read
     * it for the connected clients.
     */
    private lateinit var socketIOServer: SocketIOServer

    init {
        // Only a node whose first legal identity's organisation starts with "Corp" runs the
        // websocket server; for other nodes init does nothing.
        if(services.nodeInfo().legalIdentities.first().name.organisation.startsWith("Corp")) {
            try {
                logger.info("Starting websockets server")
                val config = Configuration()
                // Binds every network interface on the fixed port 9097.
                config.hostname = "0.0.0.0"
                config.port = 9097

                socketIOServer = SocketIOServer(config)
                socketIOServer.addConnectListener {
                    logger.debug("Websocket client connected!")
                }
                socketIOServer.start()
                logger.info("Websocket server (socket.io) is started")
                // Stops the socket server when the JVM exits.
                Runtime.getRuntime().addShutdownHook(Thread(Runnable {
                    socketIOServer.stop()
                    logger.info("Shutted down socket connection!")
                }))
            } catch (e: Exception) {
                // Startup errors are logged rather than thrown, so the REST resource is still
                // created.
                logger.error("Got error on websocket init (it's ok if you're trying to run hotel, not ok for the corp)", e)
            }
        }
    }

    @GET
    @Path("test")
    @Produces(MediaType.APPLICATION_JSON)
    fun test() = Response.ok(mapOf("message" to "wut???")).build()



    @POST
    @Path("accommodations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun book(request: BookingRequest): Response {
        // Any exception below, such as no matching hotel or no rate, becomes a FAILURE map with
        // its message.
        val map = try {
            // Picks the peer whose organisation equals hotel_id; first throws
            // NoSuchElementException when none matches.
            val hotel = services.networkMapSnapshot().first {
                it.legalIdentities.first().name.organisation == request.hotel_id
            }
            val rate: List<Rate> = services.vaultQueryBy<RateState>(criteria = QueryBuilder.getRates(request.roomtype_id, request.hotel_id, request.dateFrom, request.dateTo)).states.map { it.state.data.rate }

            val accommodationId = UUID.randomUUID().toString()
            // Built with status BOOKED and the computed stay price, naming the hotel's identity
            // and this node's identity as the two parties.
            val accommodation =
                    Accommodation(accommodationId, AccommodationStatus.BOOKED, "", request.roomtype_id, request.hotel_id, calculatePrice(request.dateFrom, request.dateTo, rate), request.dateFrom, request.dateTo, 0L, null, null, request.did, hotel.legalIdentities.first(), services.nodeInfo().legalIdentities.first())
            val flowHandle = services.startFlowDynamic(BookingFlow.Initiator::class.java, accommodation, hotel.legalIdentities.first())
            // get() blocks this request until the booking flow finishes and rethrows the flow's
            // failure into the catch below.
            val accommodationState = flowHandle.returnValue.get() as AccommodationState
            // Success needs the state returned by the flow to still be BOOKED; any other status is
            // reported alongside the expected one.
            if (accommodationState.acc.status == AccommodationStatus.BOOKED) {
                SUCCESS + ("accommodationId" to accommodation.id)
            } else {
                FAILURE + ("error" to "Wrong accommodation state: ${accommodationState.acc.status}, expected ${AccommodationStatus.BOOKED}")
            }
        } catch (e: Exception) {
            logger.error("", e)
            FAILURE + ("error" to e.message)
        }
        return Response.ok(map).build()

    }

    @GET
    @Path("whoami")
    @Produces(MediaType.TEXT_PLAIN)
    fun getWhoAmI() = Response.ok(services.nodeInfo().legalIdentities.first().name.organisation).build()


    // send broadcast
    @GET
    @Path("rooms")
    @Produces(MediaType.APPLICATION_JSON)
    fun getRooms(@QueryParam(value = "dateFrom") dateFrom: Long, @QueryParam(value = "dateTo") dateTo: Long): Response {
        // Short 8-character id that goes into every availability request and into the HTTP reply.
        val trackingId = UUID.randomUUID().toString().substring(0, 8)

        val response = try {
            val roomTypes: List<RoomType> = services.vaultQueryBy<RoomTypeState>().states.map {
                it.state.data.roomType
            }

            // Each room type gets the first matching hotel state and the rates for the dates; an
            // empty rate list makes calculatePrice throw, which fails the whole request.
            val rooms: List<WebRoom> = roomTypes.map { roomType ->
                val hotel = services.vaultQueryBy<HotelState>(criteria = QueryBuilder.getHotel(roomType.hotelId)).states.first()
                        .state.data.hotel

                val rate = services
                        .vaultQueryBy<RateState>(criteria = QueryBuilder.getRates(roomType.id, roomType.hotelId, dateFrom, dateTo))
                        .states
                        .map {
                            it.state.data.rate
                        }

                WebRoom(calculatePrice(dateFrom, dateTo, rate), hotel, roomType)
            }

            logger.info("MAP OF NETWORK: {}", services.networkMapSnapshot())

            // delay between pushes to websocket clients, growing with each hotel's answer
            val interval = AtomicLong(1000L)

            // Every node whose organisation starts with "Hotel" is asked, each with the full
            // priced room list.
            services.networkMapSnapshot().filter {
                it.legalIdentities.first().name.organisation.startsWith("Hotel")
            }.forEach {
                // If one hotel's flow fails to start, the error is logged and the loop goes on
                // with the others.
                try {
                    val availabilityRequest = AvailabilityRequest(dateFrom, dateTo, rooms, trackingId)
                    val flowHandle = services.startFlowDynamic(GetAvailabilityFlow.Initiator::class.java, availabilityRequest, it.legalIdentities.first())
                    flowHandle.returnValue.toCompletableFuture().thenApplyAsync { availabilityInfo ->
                        if (availabilityInfo.isNotEmpty()) {
                            // interval is shared by all callbacks and grows with each non-empty
                            // answer, so the first answer is pushed after 1 s, the second after 2
                            // s, and so on. The callbacks run off the thread that delivers flow
                            // results, so their sleeps hold up no other result.
                            Thread.sleep(interval.getAndAdd(1000))
                            // Each answer is serialised to JSON separately and sent as an
                            // availableEvent to every connected client.
                            availabilityInfo.forEach { availabilityResponse ->
                                socketIOServer.allClients.forEach { c -> c.sendEvent("availableEvent", ObjectMapper().writeValueAsString(availabilityResponse)) }
                            }
                        } else {
                            logger.error("Received empty availability info from: ${it.legalIdentities.first()}")
                        }
                        // Gives thenApplyAsync an explicit Unit result.
                        Unit
                    }.exceptionally { e -> logger.error("", e) }
                } catch (e: Exception) {
                    logger.error("", e)
                }
            }


            // Built without waiting for any hotel; availability arrives later over the websocket.
            GetRoomsResponse(true, dateFrom, dateTo, trackingId, rooms)

        } catch (e: Exception) {
            logger.error("", e)
            FAILURE + ("error" to e.message)
        }
        return Response.ok(response).build()
    }

    /**
     * Price is the first rate's cents times the whole days between two millisecond timestamps; an
     * empty list throws NoSuchElementException.
     */
    private fun calculatePrice(dateFrom: Long, dateTo: Long, rate: List<Rate>) :Long {
        // Truncates: 0 to 172800000 ms gives 2 days, so rateCents 5000 yields 10000; 36 hours
        // gives 1 day and under a day gives 0.
        val daysDiff = TimeUnit.DAYS.convert(dateTo - dateFrom, TimeUnit.MILLISECONDS)
        return rate.first().rateCents * daysDiff
    }


    @GET
    @Path("accommodations")
    @Produces(MediaType.APPLICATION_JSON)
    fun getAccommodations(): Response {
        val response = try {
            // Lists only unconsumed, that is current, accommodation states.
            val accommodations = services.vaultQueryBy<AccommodationState>(criteria = QueryCriteria.VaultQueryCriteria(status = Vault.StateStatus.UNCONSUMED)).states.map { it.state.data.acc }

            val accommodationsWithRoomData = accommodations.map {
                // single() throws when zero or several states match, which fails the whole request
                // through the catch below.
                val hotel = services.vaultQueryBy<HotelState>(criteria = QueryBuilder.getHotel(it.hotelId))
                        .states.single().state.data.hotel
                val roomType = services.vaultQueryBy<RoomTypeState>(criteria = QueryBuilder.getRoomType(it.roomTypeId))
                        .states.single().state.data.roomType
                AccommodationWithRoomData(it, hotel, roomType)
            }

            GetAccommodationsResponse(true, accommodationsWithRoomData)
        } catch (e: Exception) {
            logger.error("", e)
            FAILURE + ("error" to e.message)
        }

        return Response.ok(response).build()
    }

}
