package com.fenrinex.hrs.contract

import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.transactions.LedgerTransaction

// ************
// * Contract *
// ************
class CheckInContract : Contract {

    // A transaction is valid if the verify() function of the contract of all the transaction's input and output states
    // does not throw an exception.
    override fun verify(tx: LedgerTransaction) {
    }

    // Used to indicate the transaction's intent.
    interface Commands : CommandData {
        class CheckIn : Commands
    }

}
