/*
 * Prepares schedule data for a calendar view. It merges duplicate days and times into sorted lists
 * and picks the date to open. Its per-day helpers treat a null day as having no slots and skip
 * UNKNOWN slots.
 */
package ru.velvedex.studycalendar

import java.time.LocalDate

object CalendarData {
    /**
     * Groups by date, then by slot time, so repeated entries for one day and time become a single
     * slot; days and slots come out sorted in ascending order.
     */
    fun mergeDays(days: Iterable<ScheduleDay>): List<ScheduleDay> =
        days.groupBy { it.date }.map { (date, group) ->
            val slots = group.flatMap { it.slots }.groupBy { it.time }.map { (time, cellSlots) ->
                // Slots sharing a time collapse into one: available beats booked, booked beats unavailable
                val status = when {
                    cellSlots.any { it.status == SlotStatus.AVAILABLE } -> SlotStatus.AVAILABLE
                    cellSlots.any { it.status == SlotStatus.BOOKED } -> SlotStatus.BOOKED
                    cellSlots.any { it.status == SlotStatus.UNAVAILABLE } -> SlotStatus.UNAVAILABLE
                    else -> SlotStatus.UNKNOWN
                }
                // The boolean is true exactly when the merged status is AVAILABLE.
                Slot(time, status == SlotStatus.AVAILABLE, status)
            }.sortedBy { it.time }
            ScheduleDay(date, slots)
        }.sortedBy { it.date }

    // Falls back to the nearest known date on or after the requested one, else the latest known date
    fun initialDate(requested: LocalDate, days: List<ScheduleDay>, keepRequested: Boolean): LocalDate =
        if (keepRequested || days.isEmpty() || days.any { it.date == requested }) {
            requested
        } else {
            val dates = days.map { it.date }
            // Example: for a request of the 10th with the 5th and 12th known, the result is the
            // 12th; if only the 5th is known, it falls back to the 5th.
            dates.filter { it >= requested }.minOrNull()
                ?: dates.maxOrNull()
                ?: requested
        }

    fun hasEntries(day: ScheduleDay?): Boolean = day?.slots.orEmpty().any { it.status != SlotStatus.UNKNOWN }

    fun displaySlots(day: ScheduleDay?): List<Slot> = day?.slots.orEmpty().filter { it.status != SlotStatus.UNKNOWN }

    fun freeCount(day: ScheduleDay?): Int = day?.slots.orEmpty().count { it.status == SlotStatus.AVAILABLE }

    fun isFullyBooked(day: ScheduleDay?): Boolean = hasEntries(day) && freeCount(day) == 0

    fun isCalendarHighlighted(day: ScheduleDay?): Boolean = hasEntries(day)

    /**
     * Example: three available slots plus notes give "3 •", while notes with no entries give " •".
     */
    fun dayMarker(day: ScheduleDay?, hasNotes: Boolean): String =
        (if (isCalendarHighlighted(day)) freeCount(day).toString() else "") + if (hasNotes) " •" else ""
}
