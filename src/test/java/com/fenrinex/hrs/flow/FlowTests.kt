package com.fenrinex.hrs.flow

import com.fenrinex.hrs.data.state.HotelState
import com.fenrinex.hrs.data.state.RateState
import com.fenrinex.hrs.data.state.RoomState
import com.fenrinex.hrs.data.state.RoomTypeState
import com.fenrinex.hrs.util.inventory.hotelsForNode
import com.fenrinex.hrs.util.inventory.ratesForNode
import com.fenrinex.hrs.util.inventory.roomsForNode
import com.fenrinex.hrs.util.inventory.roomtypesForNode
import net.corda.core.concurrent.CordaFuture
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.CordaX500Name
import net.corda.core.node.services.queryBy
import net.corda.core.utilities.getOrThrow
import net.corda.testing.node.MockNetwork
import net.corda.testing.node.StartedMockNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class FlowTests {
    private lateinit var network: MockNetwork
    private lateinit var hotel: StartedMockNode
    private lateinit var corp: StartedMockNode

    @Before
    fun setup() {
        network = MockNetwork(listOf("com.fenrinex.hrs", "net.corda.finance"))
        hotel = network.createPartyNode(CordaX500Name("HotelA", "London", "GB"))
        corp = network.createPartyNode(CordaX500Name("CorpA", "New York", "US"))
        network.runNetwork()
    }

    @After
    fun tearDown() = network.stopNodes()

    private fun <T> StartedMockNode.run(flow: FlowLogic<T>): T {
        val future: CordaFuture<T> = startFlow(flow)
        network.runNetwork()
        return future.getOrThrow()
    }

    private fun seed(node: StartedMockNode) = node.run(CreateHotelInventoryFlow.Initiator(
            hotelsForNode(node.info), roomtypesForNode(node.info), roomsForNode(node.info), ratesForNode(node.info), emptyList()))

    private inline fun <reified T : net.corda.core.contracts.ContractState> StartedMockNode.count() =
            transaction { services.vaultService.queryBy<T>().states.size }

    @Test
    fun `seeding puts each node's inventory in its vault`() {
        seed(hotel)
        seed(corp)
        assertEquals(listOf(1, 4, 7, 4), listOf(hotel.count<HotelState>(), hotel.count<RoomTypeState>(), hotel.count<RoomState>(), hotel.count<RateState>()))
        assertEquals(listOf(2, 8, 0, 8), listOf(corp.count<HotelState>(), corp.count<RoomTypeState>(), corp.count<RoomState>(), corp.count<RateState>()))
    }
}
