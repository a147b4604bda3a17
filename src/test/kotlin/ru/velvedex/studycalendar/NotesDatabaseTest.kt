/*
 * Checks NotesDatabase under Robolectric. Notes are listed per clinic and doctor, in date order,
 * with the text trimmed. Saving or deleting a note through another clinic or doctor throws, saving
 * blank text throws, and neither changes the store.
 */
package ru.velvedex.studycalendar

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NotesDatabaseTest {
    private val db = NotesDatabase(ApplicationProvider.getApplicationContext())
    private val day = LocalDate.of(2026, 12, 16)

    @Test fun notesBelongToTheirClinicAndDoctor() {
        db.save("demo", "d17", day.plusDays(1), "Позже", null)
        db.save("demo", "d17", day, " Первая ", null)
        db.save("demo", "d23", day, "Чужая", null)
        val notes = db.list("demo", "d17")
        assertEquals(listOf(day to "Первая", day.plusDays(1) to "Позже"), notes.map { it.date to it.text })
        val id = notes.first().id
        // A note id from demo and d17 cannot be reached through another clinic or doctor; the
        // database answers with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { db.save("other", "d17", day, "Изменена", id) }
        assertThrows(IllegalStateException::class.java) { db.delete("demo", "d23", id) }
        assertThrows(IllegalArgumentException::class.java) { db.save("demo", "d17", day, "  ", id) }
        assertEquals(notes, db.list("demo", "d17"))
    }
}
