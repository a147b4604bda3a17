/*
 * Hosts a Compose UI in which an activity-scoped CalendarViewModel owns all shared state, and
 * every screen reads one CalendarState snapshot and reports user actions back through view-model
 * methods. CalendarApp collects that state and uses state.screen to pick the clinic entry,
 * specialist list or calendar screen, drawing a progress bar and an error banner above whichever
 * is active. The calendar screen combines a Monday-first month grid, the selected day's slots and
 * that day's notes. Note editing and deletion use dialog state held locally in rememberSaveable,
 * so it survives recreation while CalendarState stays in the view model. Auto-refresh is started
 * and stopped from the activity lifecycle.
 */
package ru.velvedex.studycalendar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Shared Russian locale, so month and weekday names in every formatter below come out in Russian
 * regardless of the device language.
 */
private val ruLocale: Locale = Locale.forLanguageTag("ru-RU")
/**
 * MMMM yields the month in the form used after a day number, and EEEE the full weekday name; used
 * for the day card and the editor dialog.
 */
private val fullDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM, EEEE", ruLocale)
/**
 * Short day-plus-abbreviated-month form, shown on each note card.
 */
internal val shortDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", ruLocale)

class MainActivity : ComponentActivity() {
    // The viewModels() delegate scopes the model to this activity, so it outlives configuration
    // changes and is shared by all composables through CalendarApp.
    private val vm: CalendarViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is MaterialTheme with default colours; every colour lookup in the composables
        // below resolves against it.
        setContent { MaterialTheme { CalendarApp(vm) } }
    }

    // Auto-refresh runs only while the activity is started.
    override fun onStart() {
        // Runs after super.onStart, so each return to the foreground restarts the refresh, pairing
        // every onStart with the stopAutoRefresh call in onStop.
        super.onStart()
        vm.startAutoRefresh()
    }

    override fun onStop() {
        // Stops refreshing before super.onStop so no refresh work begins after the activity has
        // stopped.
        vm.stopAutoRefresh()
        super.onStop()
    }
}

@Composable
fun CalendarApp(vm: CalendarViewModel) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, which
    // matches the refresh window set in onStart and onStop.
    val state by vm.state.collectAsStateWithLifecycle()
    
    // Обработка системной кнопки Назад внутри приложения
    BackHandler(enabled = state.screen == Screen.DOCTORS) {
        // Back from the specialist list calls editClinic; on screens where neither handler is
        // enabled, back falls through to the activity's default handling.
        vm.editClinic()
    }
    
    // Only enabled when a doctor is already chosen, so on the first connect screen back is left to
    // the activity.
    BackHandler(enabled = state.screen == Screen.CONNECT && state.doctor != null) {
        vm.returnToCalendar() // Вернет на экран календаря
    }
    
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // imePadding keeps the focused text fields above the on-screen keyboard, while
        // safeDrawingPadding keeps content out of system bars and cutouts.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            // Shown whenever state.loading is true, above every screen.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The error banner stays until dismissError is called; it sits above the screen
            // content instead of replacing it.
            state.error?.let { message ->
                Surface(color = MaterialTheme.colorScheme.errorContainer) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(message, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.weight(1f))
                        TextButton(vm::dismissError) { Text("Скрыть") }
                    }
                }
            }
            when (state.screen) {
                Screen.CONNECT -> ConnectScreen(state, vm::connect)
                Screen.DOCTORS -> DoctorsScreen(state, vm::choose)
                Screen.CALENDAR -> CalendarScreen(state, vm)
            }
        }
    }
}

@Composable
private fun ConnectScreen(state: CalendarState, onConnect: (String) -> Unit) {
    // The field is seeded from state.clinic only on first composition; later changes to
    // state.clinic do not overwrite what the user typed, and the text survives rotation.
    val value = rememberSaveable { mutableStateOf(state.clinic) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.Center) {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = "Логотип приложения",
            modifier = Modifier.size(120.dp).align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(24.dp))
        Text("МОЙ ГРАФИК", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(16.dp))
        Text("Расписание\nпод рукой", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Spacer(Modifier.height(28.dp))
        // Disabled while loading so the text cannot change during a connect attempt.
        OutlinedTextField(
            value = value.value,
            onValueChange = { value.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
            label = { Text("Клиника") },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        Spacer(Modifier.height(24.dp))
        // The raw field text, untrimmed, is passed to onConnect; blank input such as only spaces
        // keeps the button disabled.
        Button(
            onClick = { onConnect(value.value) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = value.value.isNotBlank() && !state.loading,
        ) { Text("Подключиться") }
    }
}

@Composable
private fun DoctorsScreen(state: CalendarState, onChoose: (Doctor) -> Unit) {
    // Восстанавливаем состояние поиска даже при перерисовке
    val query = rememberSaveable { mutableStateOf("") }
    
    // One lazy list holds the header and the cards, so the search field scrolls away together with
    // the results.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text("Специалисты", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                placeholder = { Text("Поиск по специальности или ФИО") },
            )
        }
        // Matching is case-insensitive on name or info; an empty query matches every doctor
        // because contains("") is true. Doctor ids serve as keys and must be unique among the
        // shown items, because LazyColumn rejects duplicate keys.
        items(
            items = state.doctors.filter { it.name.contains(query.value, true) || it.info.contains(query.value, true) },
            key = { it.id },
        ) { doctor ->
            Card(modifier = Modifier.fillMaxWidth(), onClick = { onChoose(doctor) }) {
                Column(Modifier.padding(16.dp)) {
                    Text(doctor.name, fontWeight = FontWeight.Bold)
                    if (doctor.info.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text(doctor.info, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // The Text is always composed, with an empty string while loading or when
                    // hasOtherSlots() is false, so the card keeps its height when the label
                    // appears.
                    Text(
                        if (state.loading) "" else if (doctor.hasOtherSlots()) "Есть доступные окна" else "",
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
        // Checks the unfiltered list, so a query that filters everything out shows no message,
        // only the header.
        if (!state.loading && state.doctors.isEmpty()) {
            item { Text("Специалисты не найдены", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

@Composable
private fun CalendarScreen(state: CalendarState, vm: CalendarViewModel) {
    // Editor and delete dialog state is local and saveable; only the final save and delete calls
    // reach the view model.
    val editorOpen = rememberSaveable { mutableStateOf(false) }
    val editorId = rememberSaveable { mutableStateOf<Long?>(null) }
    val editorText = rememberSaveable { mutableStateOf("") }
    // The date is kept as LocalDate.toString(), an ISO yyyy-MM-dd string that LocalDate.parse
    // reads back in the dialog. It is seeded from the selected date only on first composition.
    val editorDate = rememberSaveable { mutableStateOf(state.selectedDate.toString()) }
    // Set before saveNote and cleared by its callback or by a new error; while true, the dialog
    // cannot be dismissed and its field and buttons are disabled.
    val saving = rememberSaveable { mutableStateOf(false) }
    val deleteId = rememberSaveable { mutableStateOf<Long?>(null) }
    // Recomputed on every composition from state.notes, so edits made in the view model show up
    // without extra bookkeeping.
    val selectedNotes = state.notes.filter { it.date == state.selectedDate }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A null doctor falls into the else branch, just as mine == false does.
                    Text(if (state.doctor?.mine == true) "МОЙ ГРАФИК" else "EXTERNAL", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    // Before a doctor is chosen, the clinic name stands in as the heading.
                    Text(state.doctor?.name ?: state.clinic, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(state.clinic, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // "Сменить" calls loadDoctors directly, not editClinic, which is what back on the
                // specialist list uses.
                TextButton(onClick = vm::loadDoctors) { Text("Сменить") }
            }
        }
        item {
            DateNavigation(state, vm::selectDate)
        }
        item {
            MonthGrid(state, vm::selectDate)
        }
        item {
            // Passes null when state.days has no entry for the selected date; DaySchedule then
            // shows its loading or no-data text.
            DaySchedule(state.days.firstOrNull { it.date == state.selectedDate }, state.selectedDate, state.loading)
        }
        item {
            // NotesHeader receives the MutableState holders themselves, not their values, so it
            // can write the editor state that opens the dialog below.
            NotesHeader(editorId, editorText, editorDate, state, editorOpen)
        }
        items(selectedNotes, key = { it.id }) { note ->
            Card(modifier = Modifier.fillMaxWidth(), onClick = EditNoteClick(note, editorId, editorText, editorDate, editorOpen)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(note.date.format(shortDate), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.height(4.dp))
                        // Only the first 120 characters are shown on the card; the full text is
                        // kept for editing.
                        Text(note.text.take(120))
                    }
                    // The handler from DeleteNoteClick is given deleteId, and the confirmation
                    // dialog below appears once deleteId is non-null.
                    TextButton(onClick = DeleteNoteClick(note, deleteId)) { Text("Удалить") }
                }
            }
        }
    }

    if (editorOpen.value) {
        // The dialog saves with the parsed editorDate and editorId, where a null id means a new
        // note, as the title logic also assumes. Outside taps are ignored while saving is true.
        AlertDialog(
            onDismissRequest = { if (!saving.value) editorOpen.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        saving.value = true
                        vm.saveNote(LocalDate.parse(editorDate.value), editorText.value, editorId.value) {
                            // This callback is how the view model signals that the save is done:
                            // it clears saving and closes the dialog.
                            saving.value = false
                            editorOpen.value = false
                        }
                    },
                    enabled = editorText.value.isNotBlank() && !saving.value,
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { editorOpen.value = false }, enabled = !saving.value) { Text("Отмена") } },
            title = { Text(if (editorId.value == null) "Новая заметка" else "Изменить заметку") },
            text = {
                Column {
                    // Shows the date the note will be saved under, taken from editorDate, which
                    // need not equal the selected date.
                    Text(LocalDate.parse(editorDate.value).format(fullDate), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // An edit that would exceed 5000 characters is dropped whole, not truncated:
                    // pasting 10 characters into 4995 leaves the text unchanged.
                    OutlinedTextField(
                        editorText.value,
                        { if (it.length <= 5000) editorText.value = it },
                        enabled = !saving.value,
                        label = { Text("Заметка") },
                        maxLines = 8,
                        minLines = 4,
                    )
                }
            },
        )
    }
    // Re-runs whenever state.error changes; a non-null error re-enables the dialog so the user can
    // retry or cancel, since the save callback may not clear saving.
    LaunchedEffect(state.error) { if (state.error != null) saving.value = false }

    // Confirming calls deleteNote and closes the dialog at once, without waiting for any result.
    deleteId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteId.value = null },
            confirmButton = { TextButton(onClick = { vm.deleteNote(id); deleteId.value = null }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { deleteId.value = null }) { Text("Отмена") } },
            title = { Text("Удалить заметку?") },
        )
    }
}

@Composable
private fun DateNavigation(state: CalendarState, onDate: (LocalDate) -> Unit) {
    // LLLL is the standalone month form, which Russian needs for a bare "month year" heading,
    // unlike the MMMM form in fullDate.
    val month = state.selectedDate.format(DateTimeFormatter.ofPattern("LLLL yyyy", ruLocale))
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // plusMonths clamps to the end of the shorter month: day 31 moved into a 30-day month
            // becomes day 30.
            TextButton(onClick = { onDate(state.selectedDate.plusMonths(-1)) }) { Text("‹") }
            Text(month, Modifier.weight(1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            TextButton(onClick = { onDate(state.selectedDate.plusMonths(1)) }) { Text("›") }
        }
        // LocalDate.now() uses the system default time zone.
        TextButton(onClick = { onDate(LocalDate.now()) }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Сегодня") }
    }
}

@Composable
private fun MonthGrid(state: CalendarState, onDate: (LocalDate) -> Unit) {
    // The colour for schedule days depends on the system dark-theme setting, not on the
    // MaterialTheme colour scheme.
    val entryColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF1565C0)
    val month = YearMonth.from(state.selectedDate)
    // The grid starts on the Monday on or before the first of the month, so leading cells belong
    // to the previous month.
    val start = month.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // Rounds (leading blanks + days in month) up to whole weeks. A month starting on Sunday has
    // offset 6, so with 31 days (6+31+6)/7 = 6 rows; a 28-day month starting on Monday gives
    // (0+28+6)/7 = 4.
    val weeks = ((month.atDay(1).dayOfWeek.value - 1) + month.lengthOfMonth() + 6) / 7
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(8.dp)) {
            Row {
                // The header order starts on Monday, matching the start date above.
                listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEach { day ->
                    Text(day, Modifier.weight(1f).padding(vertical = 8.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
                }
            }
            repeat(weeks) { week ->
                Row {
                    repeat(7) { index ->
                        val date = start.plusDays((week * 7 + index).toLong())
                        val selected = date == state.selectedDate
                        // Linear search of state.days for every cell, up to 42 lookups per
                        // composition.
                        val schedule = state.days.firstOrNull { it.date == date }
                        val hasSchedule = CalendarData.isCalendarHighlighted(schedule)
                        val hasNotes = state.notes.any { it.date == date }
                        // Only a selected day that has a schedule gets the solid fill; a selected
                        // day without one is marked by its border alone.
                        val background = when {
                            selected && hasSchedule -> Color(0xFF1565C0)
                            hasSchedule -> entryColor.copy(alpha = 0.10f)
                            else -> Color.Transparent
                        }
                        // Today and the selected day both get a border, coloured by whether that
                        // day has a schedule.
                        val border = when {
                            selected || date == LocalDate.now() -> if (hasSchedule) entryColor else MaterialTheme.colorScheme.outline
                            else -> Color.Transparent
                        }
                        // Days outside the shown month are dimmed to 45% alpha unless selected.
                        val content = when {
                            selected && hasSchedule -> Color.White
                            hasSchedule -> entryColor
                            else -> MaterialTheme.colorScheme.onSurface
                        }.let { baseColor ->
                            if (date.month != month.month && !selected) baseColor.copy(alpha = 0.45f) else baseColor
                        }
                        // Outer padding leaves gaps between the rounded cells. Tapping an
                        // outside-month day selects it, and because the month comes from
                        // selectedDate, the grid then switches to that month.
                        Column(
                            Modifier.weight(1f).heightIn(min = 60.dp).padding(2.dp)
                                .background(background, RoundedCornerShape(12.dp))
                                .border(1.dp, border, RoundedCornerShape(12.dp))
                                .clickable { onDate(date) }
                                .padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(date.dayOfMonth.toString(), color = content, fontWeight = FontWeight.Medium)
                            Text(CalendarData.dayMarker(schedule, hasNotes), color = content, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DaySchedule(day: ScheduleDay?, date: LocalDate, loading: Boolean) {
    // Same theme-dependent colour as in MonthGrid.
    val entryColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF1565C0)
    // displaySlots receives the day even when it is null, and the check below also tests day for
    // null.
    val slots = CalendarData.displaySlots(day)
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                date.format(fullDate),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                color = if (CalendarData.isCalendarHighlighted(day)) entryColor else MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(8.dp))
            // Missing and empty days share one message, which is chosen by the loading flag.
            if (day == null || slots.isEmpty()) {
                Text(
                    if (loading) "Загружаем расписание…" else "Нет данных.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // The free-slot count appears only for days that isCalendarHighlighted accepts.
                if (CalendarData.isCalendarHighlighted(day)) {
                    Text("Свободных окон: ${CalendarData.freeCount(day)}", color = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.height(8.dp))
                // The slot list is capped at 240dp and scrolls inside the card, so long days do
                // not push the notes far down the outer list.
                Column(
                    Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    slots.forEach { slot ->
                        val active = slot.status == SlotStatus.AVAILABLE
                        Row(
                            Modifier.fillMaxWidth()
                                .background(
                                    if (active) entryColor.copy(alpha = 0.10f) else Color.Transparent,
                                    RoundedCornerShape(8.dp),
                                ).padding(horizontal = 8.dp, vertical = 6.dp),
                        ) {
                            Text(
                                slot.time,
                                Modifier.width(68.dp),
                                color = if (active) entryColor else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                when (slot.status) {
                                    SlotStatus.AVAILABLE -> "Свободно"
                                    SlotStatus.BOOKED -> "Пациент записан"
                                    SlotStatus.UNKNOWN -> ""
                                    SlotStatus.UNAVAILABLE -> slot.status.label
                                },
                                color = if (active) entryColor else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}
