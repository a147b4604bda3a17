/*
 * Holds one time slot, whose status defaults to AVAILABLE when available is true and to UNKNOWN
 * otherwise.
 */
package ru.velvedex.studycalendar

data class Slot(val time: String, val available: Boolean, val status: SlotStatus =
    if (available) SlotStatus.AVAILABLE else SlotStatus.UNKNOWN)
