/*
 * Holds the whole calendar screen state as read-only values. The defaults describe a fresh start:
 * the connect screen, no data, month mode and today selected, with the date taken when each
 * instance is created.
 */
package ru.velvedex.studycalendar

import java.time.LocalDate
import java.time.LocalDateTime

data class CalendarState(
    val screen: Screen = Screen.CONNECT,
    val clinic: String = "",
    val doctor: Doctor? = null,
    val doctors: List<Doctor> = emptyList(),
    val days: List<ScheduleDay> = emptyList(),
    val notes: List<Note> = emptyList(),
    val selectedDate: LocalDate = LocalDate.now(),
    val mode: CalendarMode = CalendarMode.MONTH,
    val loading: Boolean = false,
    val error: String? = null,
    val incomplete: Boolean = false,
    val lastUpdated: LocalDateTime? = null,
)
