/*
 * Supplies fixed seed data (hotels, room types, rooms and rates) for a Corda node, chosen by the
 * organisation name of the node's first legal identity. The four ...ForNode functions match on
 * that name and call the per-hotel builders below, which build fresh lists on every call. Records
 * link by string ids: rooms and rates point at room type ids, and each record carries a hotel id
 * equal to the organisation name that selects it.
 */
package com.fenrinex.hrs.util.inventory

import com.fenrinex.hrs.data.Hotel
import com.fenrinex.hrs.data.Rate
import com.fenrinex.hrs.data.Room
import com.fenrinex.hrs.data.RoomType

import net.corda.core.node.NodeInfo

/**
 * Throws if the node has no legal identities, because first() fails on an empty list. HotelA and
 * HotelB get only their own hotel. CorpA and CorpB get both hotels, A before B. Any other
 * organisation gets an empty list, since the match is on exact strings.
 */
fun hotelsForNode(nodeInfo: NodeInfo): List<Hotel> = when(nodeInfo.legalIdentities.first().name.organisation) {
    "HotelA" -> hotelsA()
    "HotelB" -> hotelsB()
    "CorpA" -> hotelsA() + hotelsB()
    "CorpB" -> hotelsA() + hotelsB()
    else -> emptyList()
}

fun roomtypesForNode(nodeInfo: NodeInfo): List<RoomType> = when(nodeInfo.legalIdentities.first().name.organisation) {
    "HotelA" -> roomtypesA()
    "HotelB" -> roomtypesB()
    "CorpA" -> roomtypesA() + roomtypesB()
    "CorpB" -> roomtypesA() + roomtypesB()
    else -> emptyList()
}
/**
 * Unlike the other three functions, only HotelA and HotelB map to rooms here. CorpA therefore
 * receives room types and rates from both hotels but an empty room list.
 */
fun roomsForNode(nodeInfo: NodeInfo): List<Room> = when(nodeInfo.legalIdentities.first().name.organisation) {
    "HotelA" -> roomsA()
    "HotelB" -> roomsB()
    else     -> emptyList()
}
fun ratesForNode(nodeInfo: NodeInfo): List<Rate> = when(nodeInfo.legalIdentities.first().name.organisation) {
    "HotelA" -> ratesHotelA()
    "HotelB" -> ratesHotelB()
    "CorpA" -> ratesHotelA() + ratesHotelB()
    "CorpB" -> ratesHotelA() + ratesHotelB()
    else -> emptyList()
}

/**
 * The first argument matches the organisation name tested in the ...ForNode functions.
 */
fun hotelsA(): List<Hotel> = listOf(
        Hotel("HotelA", "Happy Tree Hotel", "Mexico", 3)
)
fun hotelsB(): List<Hotel> = listOf(
        Hotel("HotelB", "Juicy Peach Hotel", "Mexico", 4)
)
fun roomtypesA(): List<RoomType> = listOf(
        RoomType("aroomtypeid_1", "SuperLux Luxury", "HotelA", "static/rooms/alux.jpg", "The best room in the town!", 3),
        RoomType("aroomtypeid_2", "Favela+", "HotelA", "static/rooms/afavela.jpeg", "Nice high comfortable room", 2),
        RoomType("aroomtypeid_3", "Twin bed", "HotelA", "static/rooms/astandart.jpeg", "Enjoy your stay in this family room", 2),
        RoomType("aroomtypeid_4", "Cheap", "HotelA", "static/rooms/acheap.jpeg", "Cheap and clean place!", 1)
)
fun roomtypesB(): List<RoomType> = listOf(
        RoomType("broomtypeid_1", "President Lux", "HotelB", "static/rooms/blux.jpg", "Enjoy your glory!", 3),
        RoomType("broomtypeid_2", "Favela+", "HotelB", "static/rooms/bfavela.jpeg","High level room", 2),
        RoomType("broomtypeid_3", "Standart: Twin bed", "HotelB", "static/rooms/bstandart.jpeg", "Family room", 2),
        RoomType("broomtypeid_4", "Econom", "HotelB", "static/rooms/bcheap.jpeg","Cheap and clean place!", 1)
)

/**
 * Builds seven rooms: one of aroomtypeid_1 and two each of types 2 to 4. Each third argument
 * equals an id in roomtypesA.
 */
fun roomsA(): List<Room> = listOf(
        Room("aroomid_11", "HotelA", "aroomtypeid_1"),
        Room("aroomid_21", "HotelA", "aroomtypeid_2"),
        Room("aroomid_22", "HotelA", "aroomtypeid_2"),
        Room("aroomid_31", "HotelA", "aroomtypeid_3"),
        Room("aroomid_32", "HotelA", "aroomtypeid_3"),
        Room("aroomid_41", "HotelA", "aroomtypeid_4"),
        Room("aroomid_42", "HotelA", "aroomtypeid_4")
)
fun roomsB(): List<Room> = listOf(
        Room("broomid_11", "HotelB", "broomtypeid_1"),
        Room("broomid_21", "HotelB", "broomtypeid_2"),
        Room("broomid_22", "HotelB", "broomtypeid_2"),
        Room("broomid_31", "HotelB", "broomtypeid_3"),
        Room("broomid_32", "HotelB", "broomtypeid_3"),
        Room("broomid_41", "HotelB", "broomtypeid_4"),
        Room("broomid_42", "HotelB", "broomtypeid_4")
)

/**
 * Builds one rate per room type in roomtypesA. Times are read from the clock each time this runs,
 * so every call yields a new window starting now. Start and end come from separate clock reads, so
 * end minus start can exceed the fixed offset by the milliseconds between those reads.
 */
fun ratesHotelA(): List<Rate> = listOf(
        Rate("barateid_1", "aroomtypeid_1", "HotelA", System.currentTimeMillis(), System.currentTimeMillis() + 86486400000 , 110000, ""),
        Rate("barateid_2", "aroomtypeid_2", "HotelA", System.currentTimeMillis(), System.currentTimeMillis() + 86486400000, 90000, ""),
        Rate("barateid_3", "aroomtypeid_3", "HotelA", System.currentTimeMillis(), System.currentTimeMillis() + 86486400000, 8000, ""),
        Rate("barateid_4", "aroomtypeid_4", "HotelA", System.currentTimeMillis(), System.currentTimeMillis() + 86486400000, 2000, "")
)
/**
 * Same shape as ratesHotelA, but the ids point at broomtypeid_* and the hotel id is HotelB.
 */
fun ratesHotelB(): List<Rate> = listOf(
        Rate("abrateid_1", "broomtypeid_1", "HotelB", System.currentTimeMillis(), System.currentTimeMillis() + 86486400000, 150000, ""),
        Rate("abrateid_2", "broomtypeid_2", "HotelB", System.currentTimeMillis(), System.currentTimeMillis() + 86486400000, 9000, ""),
        Rate("abrateid_3", "broomtypeid_3", "HotelB", System.currentTimeMillis(), System.currentTimeMillis() + 86486400000, 5000, ""),
        Rate("abrateid_4", "broomtypeid_4", "HotelB", System.currentTimeMillis(), System.currentTimeMillis() + 86486400000, 2500, "")
)
