package com.fenrinex.hrs.flow

import co.paralleluniverse.fibers.Suspendable
import com.fenrinex.hrs.web.AvailabilityRequest
import com.fenrinex.hrs.web.AvailabilityResponse
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.utilities.unwrap
import java.util.Random

object GetAvailabilityFlow {
    // Flow that can be started via RPC call
    @InitiatingFlow
    @StartableByRPC
    class Initiator(private val availabilityRequest: AvailabilityRequest,
                    private val hotelCompany: Party) : FlowLogic<List<AvailabilityResponse>>() {

        @Suspendable
        override fun call() : List<AvailabilityResponse> {
            // Send the hotel availability request to the hotel company.
            val session = initiateFlow(hotelCompany)
            // Suspends until the hotel company replies; unwrap { it } takes the response list
            // without checks.
            val untrusted = session.sendAndReceive<List<AvailabilityResponse>>(availabilityRequest)
            return untrusted.unwrap {it}
        }
    }

    // Hotel must process hotel availability request
    @InitiatedBy(Initiator::class)
    class Responder(private val otherSideSession: FlowSession) : FlowLogic<List<AvailabilityResponse>>() {

        @Suspendable
        override fun call(): List<AvailabilityResponse> {
            // Receive hotel availability request information.
            val untrusted = otherSideSession.receive<AvailabilityRequest>()
            val request = untrusted.unwrap { it }

            // Availability of each room is decided at random.
            val availabilityInfo = request.rooms.map {
                AvailabilityResponse(
                        request.trackingId,
                        it.room.id,
                        it.hotel.id,
                        Random().nextBoolean()
                )
            }

            // Send room availability back to the requesting party
            otherSideSession.send(availabilityInfo)

            // The caller gets the same list that was sent to the requester.
            return availabilityInfo
        }
    }
}
