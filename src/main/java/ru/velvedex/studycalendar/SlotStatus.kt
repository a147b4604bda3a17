/*
 * Gives each slot status its display label, and UNKNOWN has an empty label.
 */
package ru.velvedex.studycalendar

enum class SlotStatus(val label: String) {
    AVAILABLE("Можно записаться"),
    UNAVAILABLE("Нет возможности записаться"),
    BOOKED("Пациент записан"),
    UNKNOWN(""),
}
