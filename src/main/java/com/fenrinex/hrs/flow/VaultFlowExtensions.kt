/*
 * Runs vault queries from inside flows and over RPC: an accommodation lookup and a per-company
 * cash total built from QueryBuilder criteria, and an unconsumed-cash query grouped by issuer for
 * the RPC side.
 */
package com.fenrinex.hrs.flow

import com.fenrinex.hrs.data.state.AccommodationState
import com.fenrinex.hrs.web.AssetInfo
import net.corda.core.contracts.StateAndRef
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.Party
import net.corda.core.messaging.CordaRPCOps
import net.corda.core.node.services.Vault
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.Sort
import net.corda.finance.contracts.asset.Cash

fun FlowLogic<*>.getAccommodationState(id: String): StateAndRef<AccommodationState> {

    val criteria = QueryBuilder.getAccommodation(id)

    val page = this.serviceHub.vaultService.queryBy<AccommodationState>(
            criteria = criteria,
            paging = PageSpecification(),
            sorting = Sort(emptySet())
    )

    // single throws when no unconsumed accommodation has this id and also when more than one does,
    // so the caller gets exactly one state or an exception.
    return page.states.single()
}

fun FlowLogic<*>.getCashBalanceByCompany(company: Party): Int {

    val cashCriteria = QueryBuilder.getCashBalance(company)

    val cashBalanceStates = this.serviceHub.vaultService.queryBy<Cash.State>(
        criteria = cashCriteria,
        paging = PageSpecification(),
        sorting = Sort(emptySet())
    ).states

    // Sums the quantities in the token's smallest units; an empty result gives 0.
    return cashBalanceStates.sumBy {
        it.state.data.amount.quantity.toInt()
    }
}

fun CordaRPCOps.getAssetInfo(): List<AssetInfo> {
    val criteria = QueryCriteria.VaultQueryCriteria(Vault.StateStatus.UNCONSUMED)
    val assets = this.vaultQueryByCriteria(criteria, Cash.State::class.java)

    // Grouping on the issuer reference keeps the same party under different references as separate
    // groups.
    val assetByIssuer = assets.states.groupBy {
        it.state.data.amount.token.issuer
    }

    return assetByIssuer.map {
        // The !! throws if the issuer party has no resolvable well-known name.
        val issuer = it.key.party.nameOrNull()?.organisation!!
        val amount = it.value.sumBy { x ->
            x.state.data.amount.quantity.toInt()
        }
        AssetInfo(issuer, amount)
    }
}
