/*
 * Records a check-in on an accommodation as a Corda transaction. The transaction consumes the
 * current AccommodationState and outputs a new one whose acc has been passed through checkIn().
 * The Initiator builds and verifies the transaction locally, signs it, collects the client
 * company's signature over a session, then notarises and records it through FinalityFlow,
 * advancing its progress tracker at each stage. The Responder, started by that session, re-checks
 * the proposal against CheckInContract before signing, so its SignTransactionFlow answers the
 * initiator's CollectSignaturesFlow.
 */
package com.fenrinex.hrs.flow

import co.paralleluniverse.fibers.Suspendable

import com.fenrinex.hrs.contract.CheckInContract
import com.fenrinex.hrs.data.state.AccommodationState

import net.corda.core.contracts.Command
import net.corda.core.contracts.requireThat
import net.corda.core.flows.CollectSignaturesFlow
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker

object CheckInFlow {
    @InitiatingFlow
    @StartableByRPC
    class Initiator(private val accommodationId: String) : FlowLogic<AccommodationState>() {

        /**
         * Built from tracker() so the full list of steps is known before call() runs.
         */
        override val progressTracker = tracker()

        companion object {

            // The order of steps here matches the order in which call() sets currentStep. The two
            // steps with child trackers hand those trackers to their subflows.
            fun tracker(): ProgressTracker {
                return ProgressTracker(
                        GENERATING_TRANSACTION,
                        VERIFYING_TRANSACTION,
                        SIGNING_TRANSACTION,
                        GATHERING_SIGS,
                        FINALISING_TRANSACTION,
                        FINISHED
                )
            }

            object GENERATING_TRANSACTION : ProgressTracker.Step("Generating transaction based on new Accumulator.")

            object VERIFYING_TRANSACTION : ProgressTracker.Step("Verifying contract constraints.")

            object SIGNING_TRANSACTION : ProgressTracker.Step("Signing transaction with our private key.")

            object GATHERING_SIGS : ProgressTracker.Step("Gathering the counterparty's signature.") {
                override fun childProgressTracker() = CollectSignaturesFlow.tracker()
            }

            object FINALISING_TRANSACTION : ProgressTracker.Step("Obtaining notary signature and recording transaction.") {
                override fun childProgressTracker() = FinalityFlow.tracker()
            }

            object FINISHED : ProgressTracker.Step("Flow finished.")
        }

        @Suspendable
        override fun call(): AccommodationState {
            // We choose the notary that will notarise our transaction.
            val notary = serviceHub.networkMapCache.notaryIdentities.single()

            progressTracker.currentStep = GENERATING_TRANSACTION

            // Getting the current state and its checked-in successor
            val currentStateAndRef = getAccommodationState(accommodationId)
            val currentState = currentStateAndRef.state.data
            // Participants are carried over unchanged, so the new state's signers are the same
            // parties as the consumed state's.
            val newState = AccommodationState(currentState.acc.checkIn(), currentState.participants)

            // Build the transaction.
            // Every participant's key is a required signer, so the transaction is valid only once
            // all of them have signed.
            val txCommand = Command(CheckInContract.Commands.CheckIn(), newState.participants.map { it.owningKey })
            val txBuilder = TransactionBuilder(notary)
                    .addCommand(txCommand)
                    .addOutputState(newState, CheckInContract::class.java.name)
                    .addInputState(currentStateAndRef)

            // List of all sessions that will sign the transaction.
            val sessions = listOf(initiateFlow(newState.acc.clientCompany))

            progressTracker.currentStep = VERIFYING_TRANSACTION

            // Verify that the transaction is valid.
            txBuilder.toWireTransaction(serviceHub).toLedgerTransaction(serviceHub).verify()

            progressTracker.currentStep = SIGNING_TRANSACTION

            // Sign the transaction.
            val partSignedTx = serviceHub.signInitialTransaction(txBuilder)

            progressTracker.currentStep = GATHERING_SIGS

            // Send the state to the counterparty, and receive it back with their signature.
            val fullySignedTx = subFlow(CollectSignaturesFlow(partSignedTx, sessions, GATHERING_SIGS.childProgressTracker()))

            progressTracker.currentStep = FINALISING_TRANSACTION

            // We finalise the transaction.
            subFlow(FinalityFlow(fullySignedTx, FINALISING_TRANSACTION.childProgressTracker()))

            progressTracker.currentStep = FINISHED
            // The state built locally is returned rather than re-read from the vault after
            // recording.
            return newState
        }
    }

    /**
     * Runs on the client company's node when the Initiator opens a session to it.
     */
    @InitiatedBy(Initiator::class)
    class Responder(val otherSideSession: FlowSession) : FlowLogic<Unit>() {
        @Suspendable
        fun signTransaction() {
            val signTransactionFlow = object : SignTransactionFlow(otherSideSession) {
                // Passing false skips the sufficient-signatures check, since the responder's own
                // signature is still missing. Any exception thrown by verify makes this node
                // refuse to sign.
                override fun checkTransaction(stx: SignedTransaction) = requireThat {
                    CheckInContract().verify(stx.toLedgerTransaction(serviceHub, false))
                }
            }
            subFlow(signTransactionFlow)
        }

        @Suspendable
        override fun call() {
            signTransaction()
        }
    }
}
