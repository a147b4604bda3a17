package ru.velvedex.studycalendar

/** Ответ подтверждения проверенной клиники. */
data class RegisteredClinic(val name: String, val domain: String)
