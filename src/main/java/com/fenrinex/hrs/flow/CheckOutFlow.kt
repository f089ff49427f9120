/*
 * Checks out an accommodation through two matching flows: the hotel side sends the current
 * accommodation state to the client company, and the client side builds, signs and finalises one
 * transaction that both moves the state to checked-out and pays the hotel in cash. The sends and
 * receives in each call() are paired across the session, so their order must stay mirrored: state
 * sent then received, identities synced, signature requested then granted. The hotel signs only
 * after checking that every participant is known and that the cash paid to it equals the total
 * cost, then waits for the recorded transaction.
 */
package com.fenrinex.hrs.flow

import co.paralleluniverse.fibers.Suspendable
import com.fenrinex.hrs.contract.CheckInContract
import com.fenrinex.hrs.data.state.AccommodationState
import net.corda.confidential.IdentitySyncFlow
import net.corda.core.contracts.Amount
import net.corda.core.contracts.Command
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.withoutIssuer
import net.corda.core.flows.CollectSignatureFlow
import net.corda.core.flows.CollectSignaturesFlow
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.ReceiveStateAndRefFlow
import net.corda.core.flows.SendStateAndRefFlow
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.OpaqueBytes
import net.corda.core.utilities.ProgressTracker
import net.corda.finance.USD
import net.corda.finance.contracts.asset.Cash
import net.corda.finance.flows.CashIssueFlow
import net.corda.finance.utils.sumCashBy
import java.security.PublicKey
import java.util.Currency

object CheckOutFlow {
    @InitiatingFlow
    @StartableByRPC
    class Initiator(private val accommodationId: String) : FlowLogic<AccommodationState>() {

        companion object {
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

            fun tracker() = ProgressTracker(
                    GENERATING_TRANSACTION,
                    VERIFYING_TRANSACTION,
                    SIGNING_TRANSACTION,
                    GATHERING_SIGS,
                    FINALISING_TRANSACTION,
                    FINISHED
            )
        }

        override val progressTracker = tracker()

        @Suspendable
        override fun call(): AccommodationState {
            // The hotel's first legal identity; its party is what the cash check in
            // checkTransaction sums payments against.
            val myParty = serviceHub.myInfo.legalIdentitiesAndCerts.first()

            progressTracker.currentStep = GENERATING_TRANSACTION
            val currentStateAndRef = getAccommodationState(accommodationId)
            // The session goes to the client company named in the state, which is the party the
            // Responder runs on.
            val otherSideSession = initiateFlow(currentStateAndRef.state.data.acc.clientCompany)
            // Must precede the identity sync, because the Responder first blocks in
            // ReceiveStateAndRefFlow waiting for exactly this one state.
            subFlow(SendStateAndRefFlow(otherSideSession, listOf(currentStateAndRef)))
            subFlow(IdentitySyncFlow.Receive(otherSideSession))

            // Check we have the correct identity. Theoretically we could sign whatever the client sends us... but we don't!
            val signTransactionFlow = object : SignTransactionFlow(otherSideSession) {
                override fun checkTransaction(stx: SignedTransaction) {
                    // Gathers both the consumed states (loaded from the refs) and the proposed
                    // outputs, so participants on either side must resolve to a well-known party.
                    val states = stx.tx.inputs.map { serviceHub.loadState(it).data } + stx.tx.outputs.map { it.data }
                    states.forEach { state ->
                        state.participants.forEach { anon ->
                            require(serviceHub.identityService.wellKnownPartyFromAnonymous(anon) != null) {
                                "Transaction state $state involves unknown participant $anon"
                            }
                        }
                    }

                    val totalPrice = currentStateAndRef.state.data.acc.totalCostCents

                    // The cash paid to us must match the accommodation's total cost.
                    val myOkCash = stx.tx.outputStates.sumCashBy(myParty.party).withoutIssuer()

                    // For a total cost of 15000 cents, the outputs must pay exactly 15000 cents
                    // ($150.00) to the hotel; 14999 or 15001 both fail and the signature is
                    // refused.
                    if (myOkCash.quantity != totalPrice)
                        throw FlowException("Transaction is not sending us the right amount of cash")
                }
            }
            // Runs the signing side of the Responder's CollectSignatureFlow; only the resulting
            // transaction id is kept.
            val txId = subFlow(signTransactionFlow).id

            // The Responder runs FinalityFlow, so the hotel suspends here until that notarised
            // transaction is recorded locally.
            val recordedTx = waitForLedgerCommit(txId)
            progressTracker.currentStep = FINISHED
            // This returns the checked-out state just recorded on the ledger.
            return recordedTx.tx.outputsOfType<AccommodationState>().single()
        }
    }

    @InitiatedBy(Initiator::class)
    class Responder(val hotelSession: FlowSession) : FlowLogic<Unit>() {
        companion object {
            object STARTED : ProgressTracker.Step("Transaction started")

            object VERIFYING_AND_SIGNING : ProgressTracker.Step("Verifying and signing transaction proposal") {
                override fun childProgressTracker() = SignTransactionFlow.tracker()
            }

            fun tracker() = ProgressTracker(STARTED, VERIFYING_AND_SIGNING)
        }

        override val progressTracker = tracker()

        @Suspendable
        override fun call() {
            progressTracker.currentStep = STARTED
            // single() expects exactly the one-element list the Initiator sends.
            val accommodation = subFlow(ReceiveStateAndRefFlow<AccommodationState>(hotelSession)).single()

            // The counterparty of the session is the hotel, which becomes the cash recipient.
            val (ptx, cashSigningPubKeys) = assembleSharedTX(accommodation, hotelSession.counterparty)

            // Signs with the keys that generateSpend reported for the selected cash inputs.
            val partSignedTx = serviceHub.signInitialTransaction(ptx, cashSigningPubKeys)

            // Sync up confidential identities in the transaction with our counterparty
            subFlow(IdentitySyncFlow.Send(hotelSession, ptx.toWireTransaction(serviceHub)))

            // Send the transaction to the counterparty and receive their signature.
            val hotelSignature = subFlow(CollectSignatureFlow(partSignedTx, hotelSession, hotelSession.counterparty.owningKey))

            // Finalize its signing.
            val twiceSignedTx = partSignedTx + hotelSignature
            // Notarises and records the transaction; this is what ends the hotel's
            // waitForLedgerCommit.
            subFlow(FinalityFlow(twiceSignedTx))
        }

        /**
         * Builds the shared transaction: the check-out state change plus the cash payment to the hotel.
         */
        @Suspendable
        private fun assembleSharedTX(accommodation: StateAndRef<AccommodationState>, hotelIdentity: Party): SharedTx {
            // single() fails unless exactly one notary is on the network map.
            val notary = serviceHub.networkMapCache.notaryIdentities.single()

            // The builder spends the state obtained from this lookup by id, not the StateAndRef
            // received from the hotel.
            val currentStateAndRef = getAccommodationState(accommodation.state.data.acc.id)

            val currentState = currentStateAndRef.state.data
            // The output takes the result of checkOut() and keeps the current participant list
            // unchanged.
            val newState = AccommodationState(currentState.acc.checkOut(), currentState.participants)
            // Every participant's key must sign, which is why the hotel's signature is collected.
            val command = Command(CheckInContract.Commands.CheckIn(), newState.participants.map { it.owningKey })
            val ptx = TransactionBuilder(notary)
                    .addCommand(command)
                    .addOutputState(newState, CheckInContract::class.java.name)
                    .addInputState(currentStateAndRef)

            /** Issue Cash to oneself for later payment */
            val amount: Amount<Currency> = Amount(currentStateAndRef.state.data.acc.totalCostCents, USD)
            // The issuer reference is the bytes of this node's first legal name as a string.
            val issuerPartyRef = OpaqueBytes(serviceHub.myInfo.legalIdentities.first().name.toString().toByteArray())
            val issueFlow = CashIssueFlow(amount, issuerPartyRef, notary)

            // Issuance must come before generateSpend, since the spend selects from cash this node
            // holds.
            subFlow(issueFlow)
            // Add the cash payment to the hotel and collect the keys that must sign it
            val (tx, cashSigningPubKeys) = Cash.generateSpend(serviceHub,
                    ptx,
                    amount,
                    hotelIdentity)

            return SharedTx(tx, cashSigningPubKeys)
        }

        /**
         * Just a data class to carry the transaction builder and its cash signing keys.
         */
        data class SharedTx(val tx: TransactionBuilder, val cashSigningPubKeys: List<PublicKey>)
    }
}
