/*
 * Holds the schedule days plus an incomplete flag, which defaults to false.
 */
package ru.velvedex.studycalendar

data class Schedule(
    val days: List<ScheduleDay>,
    val incomplete: Boolean = false,
)
