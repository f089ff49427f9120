/*
 * Serves the hotel reception's REST endpoints by reading ledger states through the node's RPC
 * connection and starting check-in, check-out and cash-out flows. Most endpoints wrap their work
 * in try/catch. On an exception they log it and return the failure body with the exception's
 * message under "error", still as an HTTP 200 response, so callers must read the success field
 * rather than the status. Flow endpoints block until the flow's result arrives, so flow errors
 * surface through the same catch.
 */
package com.fenrinex.hrs.web

import com.fenrinex.hrs.data.state.AccommodationState
import com.fenrinex.hrs.data.state.HotelState
import com.fenrinex.hrs.data.state.RoomTypeState
import com.fenrinex.hrs.flow.CashOutFlow
import com.fenrinex.hrs.flow.CheckInFlow
import com.fenrinex.hrs.flow.CheckOutFlow
import com.fenrinex.hrs.flow.QueryBuilder
import com.fenrinex.hrs.flow.getAssetInfo

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import net.corda.core.messaging.CordaRPCOps
import net.corda.core.messaging.vaultQueryBy
import net.corda.core.node.services.Vault
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria.VaultQueryCriteria
import net.corda.core.node.services.vault.Sort

import org.slf4j.LoggerFactory

@Path("reception")
class HotelReceptionWebApi(private val services: CordaRPCOps) {
    private val logger = LoggerFactory.getLogger(HotelReceptionWebApi::class.java)

    //sample end point
    @GET
    @Path("test")
    @Produces(MediaType.APPLICATION_JSON)
    fun templateGetEndpoint(): Response {
        return Response.ok(mapOf("message" to "Luke, I'm your father")).build()
    }

    @GET
    @Path("accommodations")
    @Produces(MediaType.APPLICATION_JSON)
    fun getAccommodations(): Response {
        // Only unconsumed accommodation states are listed. Each one is joined with its hotel and
        // room type by two more vault queries, so three accommodations cost seven queries in all.
        return Response.ok(try {
            val criteria = VaultQueryCriteria(status = Vault.StateStatus.UNCONSUMED)
            val paging = PageSpecification()
            val sorting = Sort(setOf())

            val accStates = services.vaultQueryBy<AccommodationState>(criteria, paging, sorting).states

            GetAccommodationsResponse(
                    true,
                    accStates.map { it.state.data.acc }.map { acc ->
                        AccommodationWithRoomData(
                                acc,
                                services.vaultQueryBy<HotelState>(QueryBuilder.getHotel(acc.hotelId), PageSpecification(), Sort(setOf())).states.single().state.data.hotel,
                                services.vaultQueryBy<RoomTypeState>(QueryBuilder.getRoomType(acc.roomTypeId), PageSpecification(), Sort(setOf())).states.single().state.data.roomType
                        )
                    }
            )
        } catch (e: Exception) {
            logger.error("", e)
            FAILURE + ("error" to e.message)
        }).build()
    }

    @POST
    @Path("checkin")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun checkIn(request: CheckInRequest): Response {
        return Response.ok(try {
            // The accommodation is looked up first, so an unknown or duplicated id fails through
            // single() before any flow starts; only its id is passed to the flow.
            val acc = services.vaultQueryBy<AccommodationState>(QueryBuilder.getAccommodation(request.accommodationId), PageSpecification(), Sort(setOf())).states.single().state.data.acc

            val flowHandle = services.startFlowDynamic(CheckInFlow.Initiator::class.java, acc.id)
            // get() blocks until the flow completes; an exception thrown inside the flow is
            // rethrown here and reported as a failure.
            flowHandle.returnValue.get()
            SUCCESS
        } catch (e: Exception) {
            logger.error("", e)
            FAILURE + ("error" to e.message)
        }).build()
    }

    @POST
    @Path("checkout")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun checkOut(request: CheckOutRequest): Response {
        return Response.ok(try {
            // This is the same lookup as check-in: the vault must hold exactly one matching
            // accommodation before the check-out flow is started.
            val acc = services.vaultQueryBy<AccommodationState>(QueryBuilder.getAccommodation(request.accommodationId), PageSpecification(), Sort(setOf())).states.single().state.data.acc

            val flowHandle = services.startFlowDynamic(CheckOutFlow.Initiator::class.java, acc.id)
            flowHandle.returnValue.get()
            SUCCESS
        } catch (e: Exception) {
            logger.error("", e)
            FAILURE + ("error" to e.message)
        }).build()
    }

    @GET
    @Path("assets")
    @Produces(MediaType.APPLICATION_JSON)
    fun getAssets(): Response {
        return Response.ok(try {
            GetAssetsResponse(
                    true,
                    services.getAssetInfo()
            )
        } catch (e: Exception) {
            logger.error("", e)
            FAILURE + ("error" to e.message)
        }).build()
    }

    @GET
    @Path("whoami")
    @Produces(MediaType.TEXT_PLAIN)
    fun getWhoAmI(): Response {
        // Returns the organisation name of the node's first legal identity as plain text; there is
        // no try/catch here, so an error is not turned into the failure body.
        return Response.ok(services.nodeInfo().legalIdentities.first().name.organisation).build()
    }

    @POST
    @Path("availability")
    @Produces(MediaType.APPLICATION_JSON)
    fun getAvailability(request: AvailabilityRequest): Response {
        return Response.ok(try {
            // Each requested room is mapped to a response carrying the request's tracking id, the
            // room and hotel ids, and a true flag; no ledger query is made.
            request.rooms.map {
                AvailabilityResponse(
                        request.trackingId,
                        it.room.id,
                        it.hotel.id,
                        true
                )
            }
        } catch (e: Exception) {
            logger.error("", e)
            FAILURE + ("error" to e.message)
        }).build()
    }

    @POST
    @Path("cashout")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun cashOut(request: CashOutRequest): Response {
        return Response.ok(try {
            // The issuer is matched by organisation name against every identity of each node in
            // the network map snapshot, and the first matching node wins.
            val info = services.networkMapSnapshot().firstOrNull { it.legalIdentities.any { it.name.organisation == request.issuer } }
            // That node's first legal identity becomes the counterparty, even if the match was on
            // another of its identities. No match throws NotFoundException, which the catch turns
            // into the failure body.
            val counterParty = info?.legalIdentities?.first()
                    ?: throw NotFoundException("Issuer not found:"+request.issuer)
            val flowHandle = services.startFlowDynamic(CashOutFlow.Initiator::class.java, request.amountCents, counterParty)
            flowHandle.returnValue.get()
            SUCCESS
        } catch (e: Exception) {
            logger.error("", e)
            FAILURE + ("error" to e.message)
        }).build()
    }
}
