/*
 * Checks a check-out transaction. It needs exactly one CheckOut command, one accommodation state
 * in and out, and one cash state in and out with an unchanged amount. The output accommodation
 * must be CHECKEDOUT and signed by all its participants. The cash must equal the agreed total cost
 * and be owned by the hotel company.
 */
package com.fenrinex.hrs.contract

import com.fenrinex.hrs.data.AccommodationStatus
import com.fenrinex.hrs.data.state.AccommodationState
import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.requireSingleCommand
import net.corda.core.contracts.requireThat
import net.corda.core.identity.AbstractParty
import net.corda.core.transactions.LedgerTransaction
import net.corda.finance.contracts.asset.Cash

// ************
// * Contract *
// ************
class CheckOutContract : Contract {

    // A transaction is valid if the verify() function of the contract of all the transaction's input and output states
    // does not throw an exception.
    override fun verify(tx: LedgerTransaction) {
        // Throws unless exactly one CheckOut command is present.
        val command = tx.commands.requireSingleCommand<Commands.CheckOut>()
        requireThat {
            "Should contain input accommodation state" using (tx.inputsOfType<AccommodationState>().size == 1)
            "Should contain output accommodation state" using (tx.outputsOfType<AccommodationState>().size == 1)
            "Should contain input cash state" using (tx.inputsOfType<Cash.State>().size == 1)
            "Should contain output cash state" using (tx.outputsOfType<Cash.State>().size == 1)
            "Shouldn't loose or emit any Cash in process" using (
                    tx.inputsOfType<Cash.State>().single().amount == tx.outputsOfType<Cash.State>().single().amount
                    )
            // single() cannot fail here, because requireThat runs its checks in order and the
            // count checks above already throw first.
            val accState = tx.outputsOfType<AccommodationState>().single()
            val paidCash = tx.outputsOfType<Cash.State>().single()
            "All of the participants must be signers." using
                    (command.signers.containsAll(accState.participants.map(AbstractParty::owningKey)))
            "Status should be changed to CHECKEDOUT" using (accState.acc.status == AccommodationStatus.CHECKEDOUT)
            "Amount paid should be equal to amount agreed" using (accState.acc.totalCostCents == paidCash.amount.quantity)
            "Cash should be paid to the hotel company" using (paidCash.owner == accState.acc.hotelCompany)
        }
    }

    interface Commands : CommandData {
        class CheckOut : Commands
    }
}
