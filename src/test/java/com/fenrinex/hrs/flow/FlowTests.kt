/*
 * Runs the CorDapp's flows between two mock nodes, HotelA and CorpA, and reads the results back
 * from their vaults. The helper run starts a flow, pumps the mock network until the flow completes
 * and returns its result. The other helpers query the vault inside a node transaction: count gives
 * the number of states of a type, accommodation gives the accommodation with a given id, and
 * cashOf gives cash totals per issuer. Each test gets fresh nodes from setup, and tearDown stops
 * them again.
 */
package com.fenrinex.hrs.flow

import com.fenrinex.hrs.data.Accommodation
import com.fenrinex.hrs.data.AccommodationStatus
import com.fenrinex.hrs.data.state.AccommodationState
import com.fenrinex.hrs.data.state.HotelState
import com.fenrinex.hrs.data.state.RateState
import com.fenrinex.hrs.data.state.RoomState
import com.fenrinex.hrs.data.state.RoomTypeState
import com.fenrinex.hrs.util.inventory.hotelsA
import com.fenrinex.hrs.util.inventory.hotelsForNode
import com.fenrinex.hrs.util.inventory.ratesForNode
import com.fenrinex.hrs.util.inventory.roomsB
import com.fenrinex.hrs.util.inventory.roomsForNode
import com.fenrinex.hrs.util.inventory.roomtypesA
import com.fenrinex.hrs.util.inventory.roomtypesForNode
import com.fenrinex.hrs.web.AvailabilityRequest
import com.fenrinex.hrs.web.WebRoom
import net.corda.core.concurrent.CordaFuture
import net.corda.core.contracts.ContractState
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.CordaX500Name
import net.corda.core.node.services.queryBy
import net.corda.core.utilities.getOrThrow
import net.corda.finance.contracts.asset.Cash
import net.corda.testing.node.MockNetwork
import net.corda.testing.node.StartedMockNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import java.util.UUID

class FlowTests {
    private lateinit var network: MockNetwork
    private lateinit var hotel: StartedMockNode
    private lateinit var corp: StartedMockNode

    @Before
    fun setup() {
        // The finance package is scanned as well, so the Cash states used in check-out and
        // cash-out are known to the nodes.
        network = MockNetwork(listOf("com.fenrinex.hrs", "net.corda.finance"))
        hotel = network.createPartyNode(CordaX500Name("HotelA", "London", "GB"))
        corp = network.createPartyNode(CordaX500Name("CorpA", "New York", "US"))
        // Pumps the messages left over from node creation before any test starts a flow.
        network.runNetwork()
    }

    @After
    fun tearDown() = network.stopNodes()

    /**
     * A mock network only delivers messages when runNetwork is called, so the future completes
     * only after it. getOrThrow then rethrows a flow's failure, which the cash-out test catches.
     */
    private fun <T> StartedMockNode.run(flow: FlowLogic<T>): T {
        val future: CordaFuture<T> = startFlow(flow)
        network.runNetwork()
        return future.getOrThrow()
    }

    private fun seed(node: StartedMockNode) = node.run(CreateHotelInventoryFlow.Initiator(
            hotelsForNode(node.info), roomtypesForNode(node.info), roomsForNode(node.info), ratesForNode(node.info), emptyList()))

    /**
     * Vault queries need a database transaction on the node; the default query criteria count only
     * unconsumed states.
     */
    private inline fun <reified T : ContractState> StartedMockNode.count() =
            transaction { services.vaultService.queryBy<T>().states.size }

    @Test
    fun `seeding puts each node's inventory in its vault`() {
        seed(hotel)
        seed(corp)
        // Each node's four counts in order are hotels, room types, rooms and rates; the corporate
        // node ends up with no rooms.
        assertEquals(listOf(1, 4, 7, 4), listOf(hotel.count<HotelState>(), hotel.count<RoomTypeState>(), hotel.count<RoomState>(), hotel.count<RateState>()))
        assertEquals(listOf(2, 8, 0, 8), listOf(corp.count<HotelState>(), corp.count<RoomTypeState>(), corp.count<RoomState>(), corp.count<RateState>()))
        // The number of distinct room ids matches the room count, so the hotel's seeded rooms have
        // no duplicate ids.
        assertEquals(7, hotel.transaction { hotel.services.vaultService.queryBy<RoomState>().states.map { it.state.data.room.id }.toSet().size })
        assertEquals(7, roomsB().map { it.id }.toSet().size)
    }

    @Test
    fun `seeding records the accommodations it is given`() {
        val accommodation = newAccommodation(8000)
        // All inventory lists are empty, so the only state recorded is the one accommodation.
        hotel.run(CreateHotelInventoryFlow.Initiator(emptyList(), emptyList(), emptyList(), emptyList(), listOf(accommodation)))
        assertEquals(accommodation, hotel.accommodation(accommodation.id))
    }

    @Test
    fun `a hotel answers availability for each requested room`() {
        // One room per HotelA room type, each priced at 100 and in HotelA's single hotel.
        val rooms = roomtypesA().map { WebRoom(100, hotelsA().single(), it) }
        val answers = corp.run(GetAvailabilityFlow.Initiator(AvailabilityRequest(0, DAY, rooms, "track-1"), hotel.party()))
        // The answers come back in the same order as the requested room types.
        assertEquals(roomtypesA().map { it.id }, answers.map { it.roomTypeId })
        assertTrue(answers.all { it.trackingId == "track-1" && it.hotelId == "HotelA" })
    }

    private fun StartedMockNode.party() = info.legalIdentities.first()

    /**
     * single throws unless exactly one unconsumed state has this id. This works after check-in or
     * check-out because those flows consume the earlier state.
     */
    private fun StartedMockNode.accommodation(id: String) =
            transaction { services.vaultService.queryBy<AccommodationState>(QueryBuilder.getAccommodation(id)).states.single().state.data.acc }

    /**
     * Each call gets a random id, so accommodations from different tests or calls never collide.
     * The stay runs from 0 to two days.
     */
    private fun newAccommodation(totalCostCents: Long) = Accommodation(UUID.randomUUID().toString(), AccommodationStatus.BOOKED, "",
            "aroomtypeid_3", "HotelA", totalCostCents, 0, 2 * DAY, 0L, null, null, "Jane Traveller", hotel.party(), corp.party())

    /**
     * The default cost is two days at 8000 cents.
     */
    private fun book(totalCostCents: Long = 2 * 8000) = corp.run(BookingFlow.Initiator(newAccommodation(totalCostCents), hotel.party())).acc

    /**
     * Cash quantities are summed per issuer organisation; an issuer with no name would be grouped
     * under null.
     */
    private fun cashOf(node: StartedMockNode) = node.transaction {
        node.services.vaultService.queryBy<Cash.State>().states.map { it.state.data.amount }
                .groupBy { it.token.issuer.party.nameOrNull()?.organisation }.mapValues { it.value.map { a -> a.quantity }.sum() }
    }

    @Test
    fun `booking records the accommodation as BOOKED on both sides`() {
        val booked = book()
        assertEquals(AccommodationStatus.BOOKED, hotel.accommodation(booked.id).status)
        assertEquals(AccommodationStatus.BOOKED, corp.accommodation(booked.id).status)
    }

    @Test
    fun `check-in marks the accommodation CHECKEDIN on both sides`() {
        val booked = book()
        hotel.run(CheckInFlow.Initiator(booked.id))
        assertEquals(AccommodationStatus.CHECKEDIN, hotel.accommodation(booked.id).status)
        assertEquals(AccommodationStatus.CHECKEDIN, corp.accommodation(booked.id).status)
    }

    @Test
    fun `check-out marks CHECKEDOUT and pays the hotel the total cost in the client's cash`() {
        val booked = book()
        hotel.run(CheckInFlow.Initiator(booked.id))
        hotel.run(CheckOutFlow.Initiator(booked.id))
        assertEquals(AccommodationStatus.CHECKEDOUT, hotel.accommodation(booked.id).status)
        assertEquals(AccommodationStatus.CHECKEDOUT, corp.accommodation(booked.id).status)
        assertEquals(mapOf("CorpA" to booked.totalCostCents), cashOf(hotel))
    }

    @Test
    fun `cash-out moves the amount back to the client and refuses more than the balance`() {
        val booked = book(10000)
        hotel.run(CheckOutFlow.Initiator(booked.id))
        // 10000 paid at check-out, minus 4000 cashed out, leaves the hotel 6000 and gives CorpA
        // 4000.
        hotel.run(CashOutFlow.Initiator(4000, corp.party()))
        assertEquals(mapOf("CorpA" to 6000L), cashOf(hotel))
        assertEquals(mapOf("CorpA" to 4000L), cashOf(corp))
        try {
            // One cent more than the remaining 6000; the flow's exception reaches the test through
            // getOrThrow in run.
            hotel.run(CashOutFlow.Initiator(6001, corp.party()))
            fail("cash-out beyond the balance went through")
        } catch (e: Exception) {
            assertEquals("Not enough money: required 6001, found: 6000", e.message)
        }
        // The refused cash-out leaves the hotel's balance unchanged.
        assertEquals(mapOf("CorpA" to 6000L), cashOf(hotel))
    }

    private companion object {
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
