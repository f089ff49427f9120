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
