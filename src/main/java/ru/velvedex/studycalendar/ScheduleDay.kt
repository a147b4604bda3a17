/*
 * Pairs one calendar date with the slots listed for it.
 */
package ru.velvedex.studycalendar

import java.time.LocalDate

data class ScheduleDay(
    val date: LocalDate,
    val slots: List<Slot>,
)
