/*
 * Click handler that writes the clicked note's id into the shared deleteId state, where Compose
 * readers of that state see it.
 */
package ru.velvedex.studycalendar

import androidx.compose.runtime.MutableState

internal class DeleteNoteClick(private val note: Note, private val deleteId: MutableState<Long?>) : () -> Unit {
    override fun invoke() {
        deleteId.value = note.id
    }
}
