package ru.velvedex.studycalendar

/** Проверяет, что domain зарегистрирован на портале. */
interface ClinicVerifier {
    suspend fun verify(domain: String): RegisteredClinic
}
