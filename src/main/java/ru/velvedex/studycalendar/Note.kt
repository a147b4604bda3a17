package ru.velvedex.studycalendar

import java.time.LocalDate

/** Личная заметка врача на конкретную дату. */
data class Note(val id: Long, val date: LocalDate, val text: String)
