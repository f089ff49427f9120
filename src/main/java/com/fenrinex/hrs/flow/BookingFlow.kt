/*
 * Books an accommodation on the ledger as a transaction that both the caller and a hotel must
 * sign. The Initiator builds one AccommodationState output under a CreateBooking command. It
 * checks the transaction against BookingContract locally and signs it. It then collects the
 * hotel's signature over the session it opened and has FinalityFlow notarise and record the
 * result. On the hotel's node, Responder runs the same contract check before it countersigns.
 * Call() moves progress through the steps in the same order tracker() lists them.
 */
package com.fenrinex.hrs.flow

import co.paralleluniverse.fibers.Suspendable

import com.fenrinex.hrs.contract.BookingContract
import com.fenrinex.hrs.data.Accommodation
import com.fenrinex.hrs.data.state.AccommodationState

import net.corda.core.contracts.requireThat
import net.corda.core.flows.CollectSignaturesFlow
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowException
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker

object BookingFlow {
    @InitiatingFlow
    @StartableByRPC
    class Initiator(private val accommodation: Accommodation,
                    private val hotel: Party) : FlowLogic<AccommodationState>() {

        /**
         * Built from the companion's tracker(), whose step order matches the order in which call()
         * sets currentStep.
         */
        override val progressTracker: ProgressTracker = tracker()

        companion object {
            object GENERATING_TRANSACTION : ProgressTracker.Step("Generating transaction based on new Accumulator.")
            object VERIFYING_TRANSACTION : ProgressTracker.Step("Verifying contract constraints.")
            object SIGNING_TRANSACTION : ProgressTracker.Step("Signing transaction with our private key.")
            // The child tracker is passed into CollectSignaturesFlow, so that subflow's progress
            // shows nested under this step.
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

        @Suspendable
        override fun call(): AccommodationState {
            // single() throws if the network map holds zero notaries or more than one; that error,
            // like any other in this block, ends in the catch below.
            try {
                // Obtain a reference to a notary we wish to use.
                val notary = serviceHub.networkMapCache.notaryIdentities.single()

                // Stage 1.
                progressTracker.currentStep = GENERATING_TRANSACTION
                // Obtain our own legal identity.
                val myParty = serviceHub.myInfo.legalIdentitiesAndCerts.first().party
                logger.info("My party:" + myParty.name);
                logger.info("Hotel:" + this.hotel.name);

                // Both parties end up as required signers, because the command below takes its
                // keys from this list.
                val participants = listOf(hotel, myParty)
                val newState = AccommodationState(
                        acc = accommodation,
                        participants = participants
                )

                val booking = BookingContract.Commands.CreateBooking()

                // The command needs the owning keys of the hotel and this node, so the transaction
                // is not valid until both have signed. The output is bound to BookingContract by
                // its class name.
                val tx = TransactionBuilder(notary)
                        .addCommand(booking,newState.participants.map { it.owningKey })
                        .addOutputState(newState, BookingContract::class.java.name)

                // This session is what CollectSignaturesFlow uses to reach the hotel, whose node
                // runs Responder in reply.
                val session = initiateFlow(hotel)

                progressTracker.currentStep = VERIFYING_TRANSACTION


                // Verify according to contract constraints.
                // This will raise an exception if the verification fails.
                tx.toWireTransaction(serviceHub).toLedgerTransaction(serviceHub).verify()

                progressTracker.currentStep = SIGNING_TRANSACTION

                // Signs with this node's key only, giving a partly signed transaction; the hotel's
                // signature is still missing.
                val partSignedTx = serviceHub.signInitialTransaction(tx)

                progressTracker.currentStep = GATHERING_SIGS

                val fullySignedTx = subFlow(CollectSignaturesFlow(partSignedTx, listOf(session), GATHERING_SIGS.childProgressTracker()))

                progressTracker.currentStep = FINALISING_TRANSACTION
                // The recorded transaction returned by FinalityFlow is discarded. The flow returns
                // the newState built above.
                subFlow(FinalityFlow(
                        transaction = fullySignedTx,
                        progressTracker = FINALISING_TRANSACTION.childProgressTracker()))

                progressTracker.currentStep = FINISHED

                return newState
            } catch (e: Exception) {
                logger.error("",e)
                // Only the message is carried over, so the stack trace appears in this node's log
                // but not in the exception the caller receives.
                throw FlowException(e.message)
            }
        }

    }

    @InitiatedBy(Initiator::class)
    class Responder(val otherSideSession: FlowSession) : FlowLogic<SignedTransaction>() {

        @Suspendable
        override fun call(): SignedTransaction {
            // If checkTransaction throws, signing is refused. The false argument resolves the
            // transaction without requiring all signatures, because the hotel's signature is not
            // there yet.
            val verifyBookingFlow = object : SignTransactionFlow(otherSideSession) {
                override fun checkTransaction(stx: SignedTransaction) = requireThat {
                    BookingContract().verify(stx.toLedgerTransaction(serviceHub, false))
                }
            }

            return subFlow(verifyBookingFlow)
        }
    }
}
