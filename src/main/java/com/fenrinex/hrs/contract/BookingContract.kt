package com.fenrinex.hrs.contract

import com.fenrinex.hrs.data.state.AccommodationState
import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.requireThat
import net.corda.core.identity.AbstractParty
import net.corda.core.transactions.LedgerTransaction

// ************
// * Contract *
// ************
class BookingContract : Contract {

    // A transaction is valid if the verify() function of the contract of all the transaction's input and output states
    // does not throw an exception.
    override fun verify(tx: LedgerTransaction) {
        requireThat {
            // New states under this contract need a CreateBooking command; check-in and check-out
            // spend a booking under their own commands.
            "A booking should be created with a CreateBooking command" using (tx.outputs.none { it.contract == BookingContract::class.java.name }
                    || tx.commandsOfType<Commands.CreateBooking>().isNotEmpty())
            // Create booking
            for (command in tx.commandsOfType<Commands.CreateBooking>()) {
                "Only one output state should be created - new Plan." using (tx.outputs.size == 1)
                val state = tx.outputsOfType<AccommodationState>().single()
                "All of the participants must be signers." using (command.signers.containsAll(state.participants.map(AbstractParty::owningKey)))
            }
        }
    }


    // Used to indicate the transaction's intent.
    interface Commands : CommandData {
        class CreateBooking : Commands
        class NewOwner : CommandData
    }
}
