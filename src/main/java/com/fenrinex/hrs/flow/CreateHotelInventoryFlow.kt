/*
 * Issues hotel inventory onto the ledger in one Corda transaction. Each hotel, room type, room,
 * rate and accommodation passed in is wrapped in its matching state, with the running node's first
 * legal identity as sole participant, and added as an output governed by BasicInventoryContract. A
 * single Create command, keyed to that same identity, covers every output. The transaction is then
 * checked against contract rules locally, signed by the node, and handed to FinalityFlow for
 * notarisation and recording, with the progress tracker advanced at each stage.
 */
package com.fenrinex.hrs.flow

import co.paralleluniverse.fibers.Suspendable
import com.fenrinex.hrs.contract.BasicInventoryContract
import com.fenrinex.hrs.data.Accommodation
import com.fenrinex.hrs.data.Hotel
import com.fenrinex.hrs.data.Rate
import com.fenrinex.hrs.data.Room
import com.fenrinex.hrs.data.RoomType
import com.fenrinex.hrs.data.state.AccommodationState
import com.fenrinex.hrs.data.state.HotelState
import com.fenrinex.hrs.data.state.RateState
import com.fenrinex.hrs.data.state.RoomState
import com.fenrinex.hrs.data.state.RoomTypeState
import net.corda.core.contracts.Command
import net.corda.core.flows.CollectSignaturesFlow
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker

object CreateHotelInventoryFlow {
    // Flow that can be started via RPC call
    @InitiatingFlow
    @StartableByRPC
    class Initiator(
            private val hotels : List<Hotel>,
            private val roomtypes : List<RoomType>,
            private val rooms : List<Room>,
            private val rates : List<Rate>,
            private val accommodations : List<Accommodation>
    ) : FlowLogic<Unit>() {

        companion object {
            object GENERATING_TRANSACTION : ProgressTracker.Step("Generating transaction based on new Accumulator.")
            object VERIFYING_TRANSACTION : ProgressTracker.Step("Verifying contract constraints.")
            object SIGNING_TRANSACTION : ProgressTracker.Step("Signing transaction with our private key.")
            object GATHERING_SIGS : ProgressTracker.Step("Gathering the counterparty's signature.") {
                /**
                 * Returning the collect-signatures tracker nests that subflow's own progress under
                 * this step when it is reported.
                 */
                override fun childProgressTracker() = CollectSignaturesFlow.tracker()
            }

            /**
             * The child tracker returned here is the one passed into FinalityFlow in call(), so
             * finality progress shows beneath this step.
             */
            object FINALISING_TRANSACTION : ProgressTracker.Step("Obtaining notary signature and recording transaction.") {
                override fun childProgressTracker() = FinalityFlow.tracker()
            }

            fun tracker() = ProgressTracker(
                    GENERATING_TRANSACTION,
                    VERIFYING_TRANSACTION,
                    SIGNING_TRANSACTION,
                    GATHERING_SIGS,
                    FINALISING_TRANSACTION
            )
        }

        /**
         * tracker() builds a new ProgressTracker on every call, so each flow instance gets its own
         * step state.
         */
        override val progressTracker: ProgressTracker = tracker()

        @Suspendable
        override fun call() {
            // Obtain a reference to the notary we want to use.
            val notary = serviceHub.networkMapCache.notaryIdentities.single()

            // Generate an unsigned transaction.
            progressTracker.currentStep = GENERATING_TRANSACTION

            // This one-element list serves both as the participants of every output state and as
            // the source of the command's signing keys.
            val participantsToAdd = listOf(serviceHub.myInfo.legalIdentities.first())
            val create = BasicInventoryContract.Commands.Create()
            // The command requires only this node's key, so the signature added by
            // signInitialTransaction is enough to satisfy it.
            val txCommand = Command(create, participantsToAdd.map { it.owningKey })
            // The notary fixed here is the one single() picked from the network map; that call
            // throws unless exactly one notary is known.
            val txBuilder = TransactionBuilder(notary).addCommand(txCommand)

            // Outputs are added as hotels, room types, rooms, rates, then accommodations; an empty
            // list adds no outputs of that kind.
            hotels.forEach {
                val state = HotelState(
                        it,
                       participantsToAdd
                )
                // The contract class name ties each output to BasicInventoryContract, whose rules
                // are run by the verify() call further down.
                txBuilder.addOutputState(state, BasicInventoryContract::class.java.name)
            }

            roomtypes.forEach {
                val state = RoomTypeState(
                        it,
                        participantsToAdd
                )
                txBuilder.addOutputState(state, BasicInventoryContract::class.java.name)
            }

            rooms.forEach {
                val state = RoomState(
                        it,
                        participantsToAdd
                )
                txBuilder.addOutputState(state, BasicInventoryContract::class.java.name)
            }

            rates.forEach {
                val state = RateState(
                        it,
                        participantsToAdd
                )
                txBuilder.addOutputState(state, BasicInventoryContract::class.java.name)
            }

            accommodations.forEach {
                val state = AccommodationState(
                        it,
                        participantsToAdd
                )
                txBuilder.addOutputState(state, BasicInventoryContract::class.java.name)
            }


            // Stage 2.
            progressTracker.currentStep = VERIFYING_TRANSACTION
            // Verify that the transaction is valid.
            txBuilder.toWireTransaction(serviceHub).toLedgerTransaction(serviceHub).verify()

            // Stage 3.
            progressTracker.currentStep = SIGNING_TRANSACTION
            // Sign the transaction.
            val signedTx = serviceHub.signInitialTransaction(txBuilder)

            // Stage 4.
            progressTracker.currentStep = FINALISING_TRANSACTION
            // The transaction has already been signed and verified locally by this point, and
            // FinalityFlow obtains the notary signature and records it.
            subFlow(FinalityFlow(signedTx, FINALISING_TRANSACTION.childProgressTracker()))
        }
    }
}
