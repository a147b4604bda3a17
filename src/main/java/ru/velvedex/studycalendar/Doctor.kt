/*
 * Immutable doctor record with value equality; hasOtherSlots always answers false.
 */
package ru.velvedex.studycalendar

/** Врач из списка специалистов клиники; страницы расписания дают только id и имя. */
data class Doctor(val id: String, val name: String, val info: String = "", val mine: Boolean = false) {
    fun hasOtherSlots(): Boolean = false
}
