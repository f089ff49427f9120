/*
 * Builds Corda vault query criteria that first limit results to unconsumed states and then match
 * columns of the app's persisted schemas: an id for accommodations, hotels and room types, room
 * type plus hotel for rates, and the issuer key hash for cash. Each call builds a new criteria
 * object from its arguments alone, with no shared state, so calls can be made in any order.
 */
package com.fenrinex.hrs.flow

import com.fenrinex.hrs.data.schema.AccommodationSchemaV1
import com.fenrinex.hrs.data.schema.HotelSchemaV1
import com.fenrinex.hrs.data.schema.RateSchemaV1
import com.fenrinex.hrs.data.schema.RoomTypeSchemaV1
import net.corda.core.crypto.toStringShort
import net.corda.core.identity.Party
import net.corda.core.node.services.Vault
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.builder
import net.corda.finance.schemas.CashSchemaV1

object QueryBuilder {

    fun getAccommodation(id: String): QueryCriteria {
        // Restricting to UNCONSUMED leaves out historical versions, so a state that a later
        // transaction replaced is found only in its current form.
        val generalCriteria = QueryCriteria.VaultQueryCriteria(Vault.StateStatus.UNCONSUMED)
        // builder turns the property reference into an equality expression on the mapped id
        // column; it becomes a criteria only once wrapped below.
        val idExpression = builder { AccommodationSchemaV1.PersistentAccommodation::id.equal(id) }
        val idCriteria = QueryCriteria.VaultCustomQueryCriteria(idExpression)
        // and joins both into one criteria, so a state must be unconsumed and carry this id to
        // match.
        return generalCriteria.and(idCriteria)
    }

    fun getHotel(id: String): QueryCriteria {
        val generalCriteria = QueryCriteria.VaultQueryCriteria(Vault.StateStatus.UNCONSUMED)
        val idExpression = builder { HotelSchemaV1.PersistentHotel::id.equal(id) }
        val idCriteria = QueryCriteria.VaultCustomQueryCriteria(idExpression)
        return generalCriteria.and(idCriteria)
    }

    fun getRoomType(id: String): QueryCriteria {
        val generalCriteria = QueryCriteria.VaultQueryCriteria(Vault.StateStatus.UNCONSUMED)
        val idExpression = builder { RoomTypeSchemaV1.PersistentRoomType::id.equal(id) }
        val idCriteria = QueryCriteria.VaultCustomQueryCriteria(idExpression)
        return generalCriteria.and(idCriteria)
    }

    // dateFrom and dateTo are not applied to the criteria
    fun getRates(roomTypeId: String, hotelId: String, dateFrom:Long, dateTo:Long): QueryCriteria {
        val generalCriteria = QueryCriteria.VaultQueryCriteria(Vault.StateStatus.UNCONSUMED)
        val roomTypeCriteria = QueryCriteria.VaultCustomQueryCriteria(builder { RateSchemaV1.PersistentRate::roomTypeId.equal(roomTypeId)})
        val hotelCriteria = QueryCriteria.VaultCustomQueryCriteria(builder { RateSchemaV1.PersistentRate::hotelId.equal(hotelId)})
        // The chained and needs all three conditions to hold: a rate for room type "R1" at hotel
        // "H2" is skipped when either id differs.
        return generalCriteria.and(roomTypeCriteria).and(hotelCriteria)
    }

    fun getCashBalance(company: Party): QueryCriteria {
        val generalCriteria = QueryCriteria.VaultQueryCriteria(Vault.StateStatus.UNCONSUMED)
        // The issuer column holds the hash of the issuer's owning key (toStringShort), so only cash
        // issued under this exact key is found.
        val companyExpression = builder { CashSchemaV1.PersistentCashState::issuerPartyHash.equal(company.owningKey.toStringShort())}
        val companyCriteria = QueryCriteria.VaultCustomQueryCriteria(companyExpression)
        return generalCriteria.and(companyCriteria)
    }
}
