/*
 * Contract for the portal verification state: a flag checked before verifying, and a save of the
 * confirmed clinic.
 */
package ru.velvedex.studycalendar

interface RegistrationStore {
    val portalVerified: Boolean
    fun savePortalVerification(clinic: RegisteredClinic)
}
