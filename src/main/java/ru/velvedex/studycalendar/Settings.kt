/*
 * Keeps settings in private SharedPreferences: the portal verification with its clinic, the chosen
 * clinic, the doctor and the calendar mode, each read through a property and written by a
 * same-named function.
 */
package ru.velvedex.studycalendar

import android.content.Context

class Settings(context: Context) : RegistrationStore {
    private val prefs = context.getSharedPreferences("calendar_settings", Context.MODE_PRIVATE)
    override val portalVerified: Boolean
        get() = prefs.getBoolean("portal_verified", false)

    override fun savePortalVerification(clinic: RegisteredClinic) {
        // commit writes synchronously and returns success, so a failed write throws rather than
        // leaving the flag unset unnoticed.
        val saved = prefs.edit()
            .putBoolean("portal_verified", true)
            .putString("portal_clinic_name", clinic.name)
            .putString("portal_clinic_domain", clinic.domain)
            .commit()
        if (!saved) error("Не удалось сохранить проверку домена.")
    }
    val clinic: String
        get() = prefs.getString("clinic", "").orEmpty()

    // Changing the clinic forgets the selected doctor
    fun clinic(value: String) {
        prefs.edit().putString("clinic", value).remove("doctor_id").remove("doctor_name").apply()
    }

    /**
     * A missing or empty doctor_id gives null, and a missing name becomes an empty string.
     */
    val doctor: Doctor?
        get() = prefs.getString("doctor_id", "").orEmpty()
            .takeIf(String::isNotEmpty)
            ?.let { Doctor(it, prefs.getString("doctor_name", "").orEmpty()) }

    fun doctor(value: Doctor) {
        prefs.edit().putString("doctor_id", value.id).putString("doctor_name", value.name).apply()
    }

    val mode: CalendarMode
        get() = runCatching { CalendarMode.valueOf(prefs.getString("mode", CalendarMode.MONTH.name)!!) }
            .getOrDefault(CalendarMode.MONTH)

    fun mode(value: CalendarMode) {
        prefs.edit().putString("mode", value.name).apply()
    }
}
