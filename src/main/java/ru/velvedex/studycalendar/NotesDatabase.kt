/*
 * Keeps personal notes in SQLite, with each row tagged by clinic and doctor strings. The list,
 * save and delete methods all filter on both, so a note can only be reached with the pair it was
 * written under. Edits and deletes use check, which turns a missing or foreign id into an
 * IllegalStateException rather than a silent no-op.
 */
package ru.velvedex.studycalendar

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate

class NotesDatabase(context: Context) : SQLiteOpenHelper(context, "personal_notes.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE notes(id INTEGER PRIMARY KEY AUTOINCREMENT, clinic TEXT NOT NULL, doctor TEXT NOT NULL, day TEXT NOT NULL, body TEXT NOT NULL)")
        // Covers the clinic/doctor filter and the day ordering used by list.
        db.execSQL("CREATE INDEX notes_owner_day ON notes(clinic, doctor, day)")
    }
    /**
     * Empty, so raising the version leaves the existing table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Days are stored as ISO yyyy-MM-dd text, which sorts the same as chronologically, and id
     * keeps notes on the same day in insertion order.
     */
    fun list(clinic: String, doctor: String): List<Note> = readableDatabase.query(
        "notes", arrayOf("id", "day", "body"), "clinic=? AND doctor=?", arrayOf(clinic, doctor), null, null, "day, id"
    ).use { c -> buildList { while (c.moveToNext()) add(Note(c.getLong(0), LocalDate.parse(c.getString(1)), c.getString(2))) } }

    fun save(clinic: String, doctor: String, day: LocalDate, body: String, id: Long?) {
        // A whitespace-only body fails before the database is touched, and the stored text is
        // trimmed.
        val value = body.trim(); require(value.isNotEmpty()) { "Введите текст заметки." }
        // LocalDate.toString gives the ISO form that list parses back.
        val row = ContentValues().apply { put("clinic", clinic); put("doctor", doctor); put("day", day.toString()); put("body", value) }
        // Значение проверяется сразу, чтобы редактирование удалённой или чужой записи не считалось обычным успехом.
        if (id == null) check(writableDatabase.insertOrThrow("notes", null, row) > 0)
        else check(writableDatabase.update("notes", row, "id=? AND clinic=? AND doctor=?",
            arrayOf(id.toString(), clinic, doctor)) == 1)
    }

    /**
     * Throws IllegalStateException unless exactly one row matched.
     */
    fun delete(clinic: String, doctor: String, id: Long) {
        // Условие по клинике и врачу защищает от удаления заметки другого пользователя.
        check(writableDatabase.delete("notes", "id=? AND clinic=? AND doctor=?", arrayOf(id.toString(), clinic, doctor)) == 1)
    }
}
