/*
 * Click handler that copies one note into shared editor state (its id, text and date as a string)
 * and then sets the flag that shows the editor.
 */
package ru.velvedex.studycalendar

import androidx.compose.runtime.MutableState

internal class EditNoteClick(
    private val note: Note,
    private val editingId: MutableState<Long?>,
    private val draft: MutableState<String>,
    private val editorDay: MutableState<String>,
    private val editorVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingId.value = note.id
        draft.value = note.text
        // The editor keeps the day as text, so the date is stored in its toString form.
        editorDay.value = note.date.toString()
        editorVisible.value = true
    }
}
