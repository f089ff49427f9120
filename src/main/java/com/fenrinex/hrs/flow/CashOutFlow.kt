/*
 * Pays an amount of USD cash to a corporate client in one transaction that also carries a CashOut
 * command signed by this node. The Initiator first rejects the payment if the value from
 * getCashBalanceByCompany is below the amount. It then lets Cash.generateSpend add the cash
 * movement and shares the identities used with the client. After that it verifies the transaction,
 * signs with the cash keys plus its own key, collects the client's signature and finalises. On the
 * client's node, Responder must receive the identities before it checks the CashOutContract rules
 * and countersigns. For that reason, identity Send and Receive come first on each side.
 */
package com.fenrinex.hrs.flow

import co.paralleluniverse.fibers.Suspendable

import com.fenrinex.hrs.contract.CashOutContract

import net.corda.confidential.IdentitySyncFlow
import net.corda.core.contracts.Amount
import net.corda.core.contracts.Command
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
import net.corda.finance.USD
import net.corda.finance.contracts.asset.Cash

object CashOutFlow {

    @InitiatingFlow
    @StartableByRPC
    class Initiator(private val amountToPay: Long,
                    private val corporateClient: Party) : FlowLogic<Unit>() {
        /**
         * Uses the companion's tracker(); call() sets its steps in the listed order.
         */
        override val progressTracker: ProgressTracker = tracker()

        @Suspendable
        override fun call() {
            // first() takes whichever notary is listed first and does not fail when several exist.
            val notary = serviceHub.networkMapCache.notaryIdentities.first()
            val myParty = serviceHub.myInfo.legalIdentitiesAndCerts.first()

            logger.info("Notary: ${notary}")
            logger.info("Me: ${myParty}")
            logger.info("Counterparty: ${corporateClient}")
            // Stage 1.
            progressTracker.currentStep = GENERATING_TRANSACTION

            // Opened early, because the identity sync below needs it before the signatures are
            // gathered.
            val otherSideSession = initiateFlow(corporateClient)

            val balance = getCashBalanceByCompany(corporateClient)
            // Example: with amountToPay 500 and a balance of 300, the flow throws here before any
            // transaction is built.
            if (balance < this.amountToPay) {
                throw FlowException("Not enough money: required $amountToPay, found: $balance")
            }

            //first - generate cash spend
            val txCommand = Command(CashOutContract.Commands.CashOut(), myParty.owningKey)
            // This is a var because generateSpend returns an extended builder that replaces it.
            // The CashOut command needs only this node's key.
            var ptx = TransactionBuilder(notary).addCommand(txCommand)
            // Amount quantities are in the currency's smallest unit, so 500 means 5.00 USD.
            // generateSpend adds the cash inputs from this node's vault and the outputs for the
            // client. It also returns the keys that must sign for the consumed cash.
            val (tx, cashSigningPubKeys) = Cash.generateSpend(serviceHub, ptx, Amount(amountToPay, USD), corporateClient)
            ptx = tx

            // Sends the identity data for the parties in the transaction so the client can resolve
            // them. It pairs with IdentitySyncFlow.Receive, which Responder runs first.
            subFlow(IdentitySyncFlow.Send(otherSideSession, ptx.toWireTransaction(serviceHub)))

            progressTracker.currentStep = VERIFYING_TRANSACTION

            // Verify according to contract constraints.
            // This will raise an exception if the verification fails.
            ptx.toWireTransaction(serviceHub).toLedgerTransaction(serviceHub).verify()

            progressTracker.currentStep = SIGNING_TRANSACTION

            // Signs with every key the cash inputs need, plus this node's key for the CashOut
            // command.
            val partSignedTx = serviceHub.signInitialTransaction(ptx, cashSigningPubKeys + myParty.owningKey)

            progressTracker.currentStep = GATHERING_SIGS

            // The client's signature arrives over the same session that was used for the identity
            // sync.
            val fullySignedTx = subFlow(CollectSignaturesFlow(partSignedTx, listOf(otherSideSession), GATHERING_SIGS.childProgressTracker()))
            progressTracker.currentStep = FINALISING_TRANSACTION
            subFlow(FinalityFlow(fullySignedTx, FINALISING_TRANSACTION.childProgressTracker()))

            progressTracker.currentStep = FINISHED

        }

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
    }

    @InitiatedBy(Initiator::class)
    class Responder(val hotelSession: FlowSession) : FlowLogic<Unit>() {
        /**
         * Reuses the Initiator's step list, and call() never sets a step on it.
         */
        override val progressTracker: ProgressTracker = Initiator.tracker()

        @Suspendable
        override fun call() {
            try {
                // Must run before signing, so the identities in the proposed transaction are known
                // when it is checked.
                subFlow(IdentitySyncFlow.Receive(hotelSession))
                val signTransactionFlow = object : SignTransactionFlow(hotelSession) {
                    override fun checkTransaction(stx: SignedTransaction) = requireThat {
                        // A failed CashOutContract check throws here, and signing is refused.
                        CashOutContract().verify(stx.toLedgerTransaction(serviceHub, false))
                    }
                }
                subFlow(signTransactionFlow)
            } catch (e: Exception) {
                logger.error("",e)
                // Unlike the message-only rethrow in BookingFlow, this keeps the original
                // exception as the cause.
                throw FlowException(e)
            }

        }

        companion object {
            object AWAITING_PROPOSAL : ProgressTracker.Step("Awaiting transaction proposal")
            object VERIFYING_AND_SIGNING : ProgressTracker.Step("Verifying and signing transaction proposal") {
                override fun childProgressTracker() = SignTransactionFlow.tracker()
            }

            fun tracker() = ProgressTracker(
                    AWAITING_PROPOSAL,
                    VERIFYING_AND_SIGNING
            )
        }
    }

}
