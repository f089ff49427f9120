package com.fenrinex.hrs

import com.fenrinex.hrs.flow.CreateHotelInventoryFlow
import com.fenrinex.hrs.util.inventory.hotelsForNode
import com.fenrinex.hrs.util.inventory.ratesForNode
import com.fenrinex.hrs.util.inventory.roomsForNode
import com.fenrinex.hrs.util.inventory.roomtypesForNode
import net.corda.core.identity.CordaX500Name
import net.corda.core.messaging.startFlow
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.core.utilities.getOrThrow
import net.corda.testing.driver.DriverDSL
import net.corda.testing.driver.DriverParameters
import net.corda.testing.driver.driver

val driverParameters = DriverParameters(
        startNodesInProcess = true,
        extraCordappPackagesToScan = listOf("com.fenrinex.hrs", "net.corda.finance"))

/**
 * Starts the notary, then HotelA, HotelB, CorpA and CorpB one after another (in-process nodes
 * started together deadlock in Corda's CorDapp loader), seeds each party's inventory once and
 * starts a webserver for every node. Returns each webserver's address by organisation.
 */
fun DriverDSL.startNetwork(): Map<String, NetworkHostAndPort> {
    val notary = defaultNotaryHandle.nodeHandles.getOrThrow().single()
    val parties = listOf("HotelA", "HotelB", "CorpA", "CorpB").map {
        startNode(providedName = CordaX500Name(it, "London", "GB")).getOrThrow()
    }
    parties.forEach {
        val info = it.nodeInfo
        it.rpc.startFlow(CreateHotelInventoryFlow::Initiator, hotelsForNode(info), roomtypesForNode(info),
                roomsForNode(info), ratesForNode(info), emptyList()).returnValue.getOrThrow()
    }
    return (listOf(notary) + parties).associate {
        it.nodeInfo.legalIdentities.first().name.organisation to startWebserver(it).getOrThrow().listenAddress
    }
}

fun main(args: Array<String>) {
    driver(driverParameters.copy(waitForAllNodesToFinish = true)) {
        startNetwork().forEach { name, address -> println("$name: http://$address/") }
        println("Network is up; stop it with Ctrl-C.")
    }
}
