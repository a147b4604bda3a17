/*
 * Draws the notes header row: a title and the selected date on the left, a + button at the end.
 * The button clears the caller-owned editingId and draft, sets editorDay to the selected date's
 * text and sets editorVisible, so whatever reads these states opens an empty editor for that day.
 * The header keeps no state of its own.
 */
package ru.velvedex.studycalendar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Notes list header; its button opens the editor for a new note on the selected day.
 */
@Composable
fun LazyItemScope.NotesHeader(
    editingId: MutableState<Long?>,
    draft: MutableState<String>,
    editorDay: MutableState<String>,
    calendarState: CalendarState,
    editorVisible: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight takes the spare width, keeping the button at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "Мои заметки", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(calendarState.selectedDate.format(shortDate), style = MaterialTheme.typography.bodySmall)
        }
        // Null editingId and an empty draft mean a new note, so earlier edit text never
        // carries over.
        FilledTonalButton(
            onClick = {
                editingId.value = null
                draft.value = ""
                editorDay.value = calendarState.selectedDate.toString()
                editorVisible.value = true
            },
        ) {
            // AppTest presses this button by its exact + text, so changing the label means
            // changing that test too.
            Text("+")
        }
    }
}
