/*
 * Checks the rules of BookingContract, CashOutContract and CheckOutContract through Corda's ledger
 * DSL. Each test defines a local helper whose default arguments build a transaction that verifies.
 * Every further call changes one argument and expects the message of the one rule it breaks. All
 * of these cases go through check, which builds one transaction from the given inputs, outputs,
 * command and signers.
 */
package com.fenrinex.hrs.contract

import com.fenrinex.hrs.data.Accommodation
import com.fenrinex.hrs.data.AccommodationStatus
import com.fenrinex.hrs.data.state.AccommodationState
import net.corda.core.contracts.Amount
import net.corda.core.contracts.CommandData
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.PartyAndReference
import net.corda.core.identity.CordaX500Name
import net.corda.core.utilities.OpaqueBytes
import net.corda.finance.USD
import net.corda.finance.contracts.asset.Cash
import net.corda.testing.core.TestIdentity
import net.corda.testing.node.MockServices
import net.corda.testing.node.ledger
import org.junit.Test
import java.security.PublicKey

/** Rule-free CheckInContract and BasicInventoryContract are verified by the check-in and seeding flow tests. */
class ContractTests {
    private val hotel = TestIdentity(CordaX500Name("HotelA", "London", "GB"))
    private val corp = TestIdentity(CordaX500Name("CorpA", "New York", "US"))
    private val notary = TestIdentity(CordaX500Name("Notary", "London", "GB"))
    /**
     * The mock services scan the contract package and act as the hotel's node.
     */
    private val services = MockServices(listOf("com.fenrinex.hrs.contract"), hotel)
    /**
     * Every default transaction is signed by both parties; the signature cases drop one of these
     * keys.
     */
    private val both = listOf(hotel.publicKey, corp.publicKey)

    /**
     * The agreed total is 1000 cents over a stay from 0 to two days, which is why the default cash
     * states below carry 1000.
     */
    private val checkedIn = Accommodation("acc-1", AccommodationStatus.CHECKEDIN, "", "aroomtypeid_3", "HotelA", 1000, 0, 2 * DAY,
            travellerName = "Jane Traveller", hotelCompany = hotel.party, clientCompany = corp.party)

    private fun state(acc: Accommodation) = AccommodationState(acc, listOf(hotel.party, corp.party))
    /**
     * All cash is issued by the corporation with reference byte 1; only the owner changes, so
     * input and output amounts can be compared directly.
     */
    private fun cash(cents: Long, owner: TestIdentity) = Cash.State(PartyAndReference(corp.party, OpaqueBytes.of(1)), Amount(cents, USD), owner.party)

    /** Every state names [contract], so only it runs; a null [error] means the transaction must verify. */
    private fun check(contract: String, inputs: List<ContractState>, outputs: List<ContractState>,
                      command: CommandData, signers: List<PublicKey>, error: String?) {
        services.ledger(notary.party) {
            transaction {
                inputs.forEach { input(contract, it) }
                outputs.forEach { output(contract, it) }
                command(signers, command)
                // A non-null error expects verification to fail with that message rather than
                // succeed.
                if (error == null) verifies() else `fails with`(error)
            }
        }
    }

    @Test
    fun `BookingContract wants a CreateBooking command and one output signed by every participant`() {
        val booked = state(checkedIn.copy(status = AccommodationStatus.BOOKED))
        fun booking(outputs: List<ContractState> = listOf(booked), command: CommandData = BookingContract.Commands.CreateBooking(),
                    signers: List<PublicKey> = both, error: String? = null) =
                check(BookingContract::class.java.name, emptyList(), outputs, command, signers, error)
        booking()
        booking(command = CheckInContract.Commands.CheckIn(), error = "A booking should be created with a CreateBooking command")
        // Two outputs are refused even though both are the same valid booked state.
        booking(outputs = listOf(booked, booked), error = "Only one output state should be created - new Plan.")
        booking(signers = listOf(corp.publicKey), error = "All of the participants must be signers.")
    }

    @Test
    fun `CashOutContract wants one CashOut, an accommodation and one cash state in and out, the same amount, the owner's signature`() {
        // The same checked-out accommodation state is used as both input and output of a cash-out.
        val acc = state(checkedIn.checkOut())
        fun cashOut(inputs: List<ContractState> = listOf(acc, cash(1000, hotel)), outputs: List<ContractState> = listOf(acc, cash(1000, corp)),
                    command: CommandData = CashOutContract.Commands.CashOut(), signers: List<PublicKey> = both, error: String? = null) =
                check(CashOutContract::class.java.name, inputs, outputs, command, signers, error)
        cashOut()
        // The expected message names the command by its full class name.
        cashOut(command = CheckOutContract.Commands.CheckOut(), error = "Required com.fenrinex.hrs.contract.CashOutContract.Commands.CashOut command")
        cashOut(inputs = listOf(cash(1000, hotel)), error = "Should contain input accommodation state")
        cashOut(outputs = listOf(cash(1000, corp)), error = "Should contain output accommodation state")
        cashOut(inputs = listOf(acc), error = "Should contain input cash state")
        // Two outputs of 500 still add up to 1000, yet they are refused: exactly one cash output
        // is required.
        cashOut(outputs = listOf(acc, cash(500, corp), cash(500, corp)), error = "Should contain output cash state")
        // An output of 1001 against an input of 1000 creates cash.
        cashOut(outputs = listOf(acc, cash(1001, corp)), error = "Shouldn't loose or emit any Cash in process")
        cashOut(signers = listOf(hotel.publicKey), error = "All of the participants must be signers.")
    }

    @Test
    fun `CheckOutContract wants one CheckOut, CHECKEDOUT status, the agreed amount paid to the hotel in one cash state, all signatures`() {
        val out = state(checkedIn.checkOut())
        fun checkOut(inputs: List<ContractState> = listOf(state(checkedIn), cash(1000, corp)), outputs: List<ContractState> = listOf(out, cash(1000, hotel)),
                     command: CommandData = CheckOutContract.Commands.CheckOut(), signers: List<PublicKey> = both, error: String? = null) =
                check(CheckOutContract::class.java.name, inputs, outputs, command, signers, error)
        checkOut()
        checkOut(command = CashOutContract.Commands.CashOut(), error = "Required com.fenrinex.hrs.contract.CheckOutContract.Commands.CheckOut command")
        checkOut(inputs = listOf(cash(1000, corp)), error = "Should contain input accommodation state")
        checkOut(outputs = listOf(cash(1000, hotel)), error = "Should contain output accommodation state")
        checkOut(inputs = listOf(state(checkedIn)), error = "Should contain input cash state")
        checkOut(outputs = listOf(out, cash(500, hotel), cash(500, hotel)), error = "Should contain output cash state")
        // An input of 1000 paid out as 999 loses a cent.
        checkOut(outputs = listOf(out, cash(999, hotel)), error = "Shouldn't loose or emit any Cash in process")
        checkOut(signers = listOf(hotel.publicKey), error = "All of the participants must be signers.")
        checkOut(outputs = listOf(state(checkedIn), cash(1000, hotel)), error = "Status should be changed to CHECKEDOUT")
        // Input 900 and output 900 balance, so the conservation rule passes; the rule that fails
        // is the one comparing the paid 900 with the agreed 1000.
        checkOut(inputs = listOf(state(checkedIn), cash(900, corp)), outputs = listOf(out, cash(900, hotel)), error = "Amount paid should be equal to amount agreed")
        // The right amount, but owned by the corporation, not the hotel.
        checkOut(outputs = listOf(out, cash(1000, corp)), error = "Cash should be paid to the hotel company")
    }

    private companion object {
        /**
         * One day is 86,400,000 milliseconds.
         */
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
