/*
 * Checks a cash-out transaction: it needs exactly one CashOut command, one accommodation state in
 * and one out, and one cash state in and one out. The cash amount must be the same on both sides,
 * and the output cash's participants must sign. The accommodation states are only counted; their
 * contents are not checked.
 */
package com.fenrinex.hrs.contract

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
class CashOutContract : Contract {

    // A transaction is valid if the verify() function of the contract of all the transaction's input and output states
    // does not throw an exception.
    override fun verify(tx: LedgerTransaction) {
        // Throws unless exactly one CashOut command is present; its signers are the set checked
        // against the cash participants below.
        val command = tx.commands.requireSingleCommand<Commands.CashOut>()
        requireThat {
            "Should contain input accommodation state" using (tx.inputsOfType<AccommodationState>().size == 1)
            "Should contain output accommodation state" using (tx.outputsOfType<AccommodationState>().size == 1)
            "Should contain input cash state" using (tx.inputsOfType<Cash.State>().size == 1)
            "Should contain output cash state" using (tx.outputsOfType<Cash.State>().size == 1)
            "Shouldn't loose or emit any Cash in process" using (
                    tx.inputsOfType<Cash.State>().single().amount == tx.outputsOfType<Cash.State>().single().amount)
            // This runs once, since the checks above allow only one output cash state; it requires
            // that the signers include that state's participants.
            for (cash in tx.outputsOfType<Cash.State>()) {
                "All of the participants must be signers." using (command.signers.containsAll(cash.participants.map(AbstractParty::owningKey)))
            }
        }
    }

    interface Commands : CommandData {
        class CashOut : Commands
    }
}
