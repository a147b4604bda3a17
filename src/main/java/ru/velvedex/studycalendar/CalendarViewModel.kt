/*
 * Runs the study calendar's screen flow (connect to a clinic, pick a doctor, view the schedule)
 * and exposes it as a single CalendarState stream rebuilt by copy on every change. At most one
 * network task runs through networkJob at a time, and each new connect, doctor load or schedule
 * refresh cancels the previous one first. Each network start stamps lastAttemptAt, which the
 * auto-refresh loop feeds to RefreshTiming to pace background reloads. Notes come from
 * NotesDatabase on the IO dispatcher outside networkJob, and are reloaded after every save or
 * delete. Saved Settings decide the first screen, and most actions return early until
 * settings.portalVerified is true.
 */
package ru.velvedex.studycalendar

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CalendarViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = Settings(application)
    private val notesDb = NotesDatabase(application)
    private val repository = VelvedexRepository()
    private val registration = RegistrationGate(settings, PortalClient())
    /**
     * The initial screen comes from saved settings: a verified portal with clinic "A" and no saved
     * doctor opens DOCTORS, the same with a doctor opens CALENDAR, and anything else opens
     * CONNECT.
     */
    private val mutable = MutableStateFlow(
        CalendarState(
            screen = if (settings.portalVerified && settings.clinic.isNotEmpty()) {
                if (settings.doctor == null) Screen.DOCTORS else Screen.CALENDAR
            } else Screen.CONNECT,
            clinic = settings.clinic,
            doctor = settings.doctor,
            mode = settings.mode
        )
    )
    val state: StateFlow<CalendarState> = mutable.asStateFlow()

    /**
     * Handle to the polling loop; kept so a second start is ignored while it runs and so stop can
     * cancel it.
     */
    private var autoRefreshJob: Job? = null
    /**
     * The one in-flight network request; connect, loadDoctors, refresh, choose, editClinic and
     * returnToCalendar cancel it before doing their own work.
     */
    private var networkJob: Job? = null
    /**
     * Elapsed-realtime millis of the last network start, null until one happens.
     */
    private var lastAttemptAt: Long? = null
    /**
     * Once true, CalendarData.initialDate is told the user chose a date; choose resets it for a
     * new doctor.
     */
    @Volatile private var userSelectedDate: Boolean = false
    /**
     * A clinic saved without portal verification is checked again before anything loads; otherwise
     * the start screen's data is loaded right away.
     */
    init { if (!settings.portalVerified && settings.clinic.isNotEmpty()) verifySavedClinic() else when (state.value.screen) { Screen.DOCTORS -> loadDoctors(); Screen.CALENDAR -> { loadNotes(); refresh() }; else -> Unit } }

    private fun verifySavedClinic() {
        mutable.update { it.copy(loading = true, error = null) }
        networkJob = viewModelScope.launch {
            try {
                registration.ensure(settings.clinic)
                mutable.update { it.copy(screen = if (it.doctor == null) Screen.DOCTORS else Screen.CALENDAR, loading = false) }
                // Cleared before loadDoctors or refresh, because both cancel networkJob and would
                // otherwise cancel this still-running coroutine.
                networkJob = null
                if (state.value.doctor == null) loadDoctors() else { loadNotes(); refresh() }
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { mutable.update { it.copy(loading = false, error = readableError(error)) } }
        }
    }

    fun startAutoRefresh() {
        // A running loop is kept, so repeated calls start only one.
        if (autoRefreshJob?.isActive == true) return
        autoRefreshJob = viewModelScope.launch {
            while (isActive) {
                if (state.value.screen != Screen.CONNECT) {
                    // RefreshTiming works out how much of the wait remains since lastAttemptAt, so
                    // a recent manual refresh pushes the next automatic one back.
                    val delayMs = RefreshTiming.delayMillis(lastAttemptAt, SystemClock.elapsedRealtime())
                    if (delayMs > 0) delay(delayMs)
                    // Skipped while a request is in flight, because refresh and loadDoctors would
                    // cancel and restart it.
                    if (networkJob?.isActive != true) when (state.value.screen) {
                        Screen.CALENDAR -> refresh()
                        Screen.DOCTORS -> loadDoctors()
                        Screen.CONNECT -> Unit
                    }
                }
                // After every pass, including the CONNECT screen, the loop sleeps a further
                // interval before checking again.
                delay(RefreshTiming.INTERVAL_MS)
            }
        }
    }

    fun stopAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    fun connect(input: String) {
        // Bad input only sets the parse error message and never touches the network or the current
        // job.
        val code = try { ClinicInput.parse(input) } catch (error: Exception) { mutable.update { it.copy(error = error.message) }; return }
        networkJob?.cancel(); lastAttemptAt = SystemClock.elapsedRealtime()
        mutable.update { it.copy(loading = true, error = null) }
        networkJob = viewModelScope.launch {
            try {
                registration.ensure(code)
                // The saved doctor is reused only when the entered code equals the saved clinic.
                val cachedDoctor = settings.doctor.takeIf { settings.clinic == code }
                if (cachedDoctor != null) {
                    // The whole state is replaced, so days, notes and errors from a previous
                    // clinic are dropped.
                    mutable.value = CalendarState(screen = Screen.CALENDAR, clinic = code, doctor = cachedDoctor, mode = settings.mode)
                    // networkJob is cleared before refresh for the same reason as in
                    // verifySavedClinic.
                    loadNotes(); networkJob = null; refresh(); return@launch
                }
                val doctors = repository.loadDoctors(code)
                // The clinic is written to settings only after its doctor list loads.
                settings.clinic(code); mutable.value = CalendarState(screen = Screen.DOCTORS, clinic = code, doctors = doctors, mode = settings.mode)
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { mutable.update { it.copy(loading = false, error = readableError(error)) } }
        }
    }

    fun loadDoctors() {
        if (!settings.portalVerified) return
        networkJob?.cancel()
        // Uses the clinic already in state, not the saved setting.
        val code = state.value.clinic
        lastAttemptAt = SystemClock.elapsedRealtime()
        mutable.update { it.copy(screen = Screen.DOCTORS, loading = true, error = null) }
        networkJob = viewModelScope.launch {
            try { val doctors = repository.loadDoctors(code); mutable.update { it.copy(doctors = doctors, loading = false) } }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { mutable.update { it.copy(loading = false, error = readableError(error)) } }
        }
    }
    /**
     * Saves the doctor and clears the previous doctor's days, notes and timestamp before loading
     * the new ones.
     */
    fun choose(doctor: Doctor) { if (!settings.portalVerified) return; networkJob?.cancel(); settings.doctor(doctor); userSelectedDate = false; mutable.update { it.copy(screen = Screen.CALENDAR, doctor = doctor, days = emptyList(), notes = emptyList(), loading = false, error = null, incomplete = false, lastUpdated = null) }; loadNotes(); refresh() }
    fun editClinic() { networkJob?.cancel(); mutable.update { it.copy(screen = Screen.CONNECT, loading = false, error = null) } }
    fun returnToCalendar() {
        if (!settings.portalVerified) return
        networkJob?.cancel()
        // Without a chosen doctor this only cancels the request and stays on the current screen.
        if (state.value.doctor != null) { mutable.update { it.copy(screen = Screen.CALENDAR, loading = false, error = null) }; refresh() }
    }

    fun refresh() {
        if (!settings.portalVerified) return
        // The snapshot taken here gives the clinic and doctor that partial results are checked
        // against.
        val current = state.value
        val doctor = current.doctor ?: return
        networkJob?.cancel()
        lastAttemptAt = SystemClock.elapsedRealtime()
        mutable.update { it.copy(loading = true, error = null) }
        networkJob = viewModelScope.launch {
            try {
                val schedule = repository.loadSchedule(current.clinic, doctor.id) { partial ->
                    // Partial results only apply while the same clinic and doctor are still selected
                    mutable.update {
                        // A partial batch arriving after the user switched clinic or doctor leaves
                        // the state unchanged.
                        if (it.clinic == current.clinic && it.doctor?.id == doctor.id) {
                            it.copy(
                                days = partial.days,
                                selectedDate = CalendarData.initialDate(it.selectedDate, partial.days, userSelectedDate),
                                incomplete = partial.incomplete,
                                lastUpdated = LocalDateTime.now()
                            )
                        } else it
                    }
                }
                mutable.update {
                    it.copy(
                        days = schedule.days,
                        loading = false,
                        error = if (schedule.incomplete) "Расписание загружено частично." else it.error,
                        incomplete = schedule.incomplete,
                        lastUpdated = LocalDateTime.now()
                    )
                }
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { mutable.update { it.copy(loading = false, error = readableError(error)) } }
        }
    }
    /**
     * Marks the date as the user's own, so later schedule updates pass true to
     * CalendarData.initialDate.
     */
    fun selectDate(date: LocalDate) { userSelectedDate = true; mutable.update { it.copy(selectedDate = date) } }
    fun selectMode(mode: CalendarMode) { settings.mode(mode); mutable.update { it.copy(mode = mode) } }
    fun dismissError() = mutable.update { it.copy(error = null) }
    /**
     * Runs outside networkJob, so network cancellations do not stop it, and its result is dropped
     * if the clinic or doctor changed while reading.
     */
    private fun loadNotes() {
        val current = state.value
        val doctor = current.doctor ?: return
        viewModelScope.launch {
            try {
                val notes = withContext(Dispatchers.IO) { notesDb.list(current.clinic, doctor.id) }
                if (state.value.clinic == current.clinic && state.value.doctor?.id == doctor.id) mutable.update { it.copy(notes = notes) }
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { mutable.update { it.copy(error = "Не удалось прочитать заметки.") } }
        }
    }
    /**
     * The id is passed straight to NotesDatabase.save, and done runs only after a successful save.
     */
    fun saveNote(date: LocalDate, text: String, id: Long?, done: () -> Unit) {
        val current = state.value
        val doctor = current.doctor ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { notesDb.save(current.clinic, doctor.id, date, text, id) }
                // loadNotes launches its own coroutine, so done runs before the refreshed notes
                // reach the state.
                loadNotes(); done()
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { mutable.update { it.copy(error = "Не удалось сохранить заметку: ${error.message}") } }
        }
    }
    /**
     * Does nothing without a chosen doctor; the delete is scoped to the current clinic and doctor.
     */
    fun deleteNote(id: Long) {
        val current = state.value
        val doctor = current.doctor ?: return
        viewModelScope.launch {
            try { withContext(Dispatchers.IO) { notesDb.delete(current.clinic, doctor.id, id) }; loadNotes() }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { mutable.update { it.copy(error = "Не удалось удалить заметку.") } }
        }
    }

    /**
     * Unknown host and socket timeout get fixed messages; any other error shows its own message,
     * or a generic schedule-load text when it has none.
     */
    private fun readableError(error: Exception): String = when (error) {
        is UnknownHostException -> "Нет связи с Velvedex."
        is SocketTimeoutException -> "Velvedex не ответила вовремя."
        else -> error.message ?: "Не удалось загрузить расписание."
    }
}
