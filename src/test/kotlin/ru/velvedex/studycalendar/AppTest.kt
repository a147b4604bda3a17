/*
 * Drives MainActivity end to end under Robolectric against a local HTTP schedule site: clinic
 * entry, doctor list, calendar, notes editor, back navigation, the saved mode and auto-refresh.
 * The companion starts one ScheduleSite and points the velvedex.url property at it before any test
 * runs. Each test seeds Settings through saved and launches through launch, so @After closes every
 * activity. It waits on Compose semantics with waitUntil, which idles the main looper so network
 * results posted there get applied.
 */
package ru.velvedex.studycalendar

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ScheduleSite

/** The jobs through MainActivity, with the schedule site stand-in behind the velvedex.url setting. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class AppTest {
    /**
     * An empty rule starts no activity; tests launch MainActivity through ActivityScenario, and
     * the rule only finds and drives its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val anna = Doctor("d17", "Иванова Анна Сергеевна")
    /**
     * Read once per test instance; ScheduleSite also dates its pages from LocalDate.now(), so
     * today's cell and the month headings line up with what it served.
     */
    private val today = LocalDate.now()
    private val ru = Locale.forLanguageTag("ru-RU")

    companion object {
        private val site = ScheduleSite().start()

        // JUnit 4 needs @BeforeClass methods to be static, hence @JvmStatic;
        // scheduleFailuresReachTheErrorBar calls it again to point the app back at this server.
        @JvmStatic @BeforeClass fun pointAtSite() { System.setProperty("velvedex.url", site.url) }
    }

    /** What RegistrationGate saves once the portal confirms a clinic, then the chosen clinic and doctor. */
    private fun saved(clinic: String = "", doctor: Doctor? = null) = Settings(app).apply {
        savePortalVerification(RegisteredClinic("Клиника", clinic))
        // With the default empty code no clinic is stored, so the app still opens on the clinic
        // screen but with the portal check already passed.
        if (clinic.isNotEmpty()) clinic(clinic)
        doctor?.let(::doctor)
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    // The default view model factory keeps the first test's Application in a static field.
    @Before fun forgetEarlierApplication() {
        // The field is static, so set takes null as its object; if the library drops the field,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun close() = scenarios.forEach { it.close() }

    /** Robolectric's main looper only runs what the network threads post to it when it is idled. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    /**
     * onAllNodesWithText matches a node's whole text, not a substring, so the argument must equal
     * a label exactly.
     */
    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun ActivityScenario<MainActivity>.viewModel(): CalendarViewModel {
        lateinit var vm: CalendarViewModel
        // onActivity runs the block on the main thread before it returns, so vm is assigned; the
        // provider returns the instance the activity already holds.
        onActivity { vm = ViewModelProvider(it)[CalendarViewModel::class.java] }
        return vm
    }

    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * LLLL is the standalone month, which is the nominative form in Russian, so December 2026
     * formats as декабрь 2026 rather than декабря 2026.
     */
    private fun month(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("LLLL yyyy", ru))

    /**
     * hasTextExactly wants the day number followed by the marker, in that order. On the 16th with
     * two free slots the texts are 16 and 2, and a note for that day turns the marker into 2 •.
     */
    private fun todayCell(marker: String) = compose.onNode(hasClickAction() and hasTextExactly(today.dayOfMonth.toString(), marker))

    @Test fun startsOnTheClinicScreenWithNothingSaved() {
        launch()
        compose.onNodeWithText("Подключиться").assertIsDisplayed()
        compose.onNodeWithText("Клиника").assertIsDisplayed()
        compose.onNodeWithContentDescription("Логотип приложения").assertIsDisplayed()
    }

    @Test fun startFollowsTheSavedSettings() {
        val settings = saved("demo")
        // use closes this first activity before the doctor is saved, so the second launch starts
        // from the new settings and opens the calendar.
        launch().use { waitFor(anna.name); compose.onNodeWithText("Специалисты").assertIsDisplayed() }
        settings.doctor(anna)
        launch().use { waitFor("Свободных окон: 2"); compose.onNodeWithText("Сменить").assertIsDisplayed() }
    }

    @Test fun connectIsRefusedWithoutThePortal() {
        launch()
        compose.onNode(hasSetTextAction()).performTextInput("demo")
        compose.onNodeWithText("Подключиться").performClick()
        waitFor("Не удалось связаться с порталом. Повторите подключение.")
        compose.onNodeWithText("Подключиться").assertIsDisplayed()
        assertEquals("", Settings(app).clinic)
    }

    @Test fun inputErrorShowsItsMessageUntilHidden() {
        launch()
        compose.onNode(hasSetTextAction()).performTextInput("Доменное-имя")
        compose.onNodeWithText("Подключиться").performClick()
        compose.onNodeWithText("Замените пример на настоящий код клиники.").assertIsDisplayed()
        compose.onNodeWithText("Скрыть").performClick()
        waitGone("Замените пример на настоящий код клиники.")
    }

    @Test fun connectBehindThePortalListsDoctorsAndSearchesThem() {
        saved()
        launch()
        // The whole link is reduced to its cc code, and that code is what ends up saved as the
        // clinic.
        compose.onNode(hasSetTextAction()).performTextInput("https://velvedex.pro/web2?cc=demo")
        compose.onNodeWithText("Подключиться").performClick()
        waitFor(anna.name)
        assertEquals("demo", Settings(app).clinic)
        compose.onNode(hasSetTextAction()).performTextInput("петров")
        waitGone(anna.name)
        compose.onNodeWithText("Петров Олег Ильич").assertIsDisplayed()
    }

    @Test fun unknownClinicAsksToCheckTheDomainName() {
        // ScheduleSite lists no doctors for a code that is missing from its data, so the page
        // parses to an empty doctor list.
        saved("nosuch")
        launch()
        waitFor("проверьте Доменное имя")
        compose.onNodeWithText("Специалисты не найдены").assertIsDisplayed()
    }

    @Test fun choosingDoctorOpensTheirCalendar() {
        saved("demo")
        launch()
        waitFor(anna.name)
        compose.onNodeWithText(anna.name).performClick()
        waitFor("Свободных окон: 2")
        assertEquals(anna, Settings(app).doctor)
        compose.onNodeWithText(anna.name).assertIsDisplayed()
        listOf("09:00", "09:30", "10:00", "10:30", "Пациент записан", "Нет возможности записаться")
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        assertEquals(2, compose.onAllNodesWithText("Свободно").fetchSemanticsNodes().size)
        todayCell("2").assertIsDisplayed()
        compose.onNodeWithText("›").performClick()
        compose.onNodeWithText(month(today.plusMonths(1))).assertIsDisplayed()
        compose.onNodeWithText("‹").performClick()
        compose.onNodeWithText("‹").performClick()
        compose.onNodeWithText(month(today.minusMonths(1))).assertIsDisplayed()
        compose.onNodeWithText("Сегодня").performClick()
        compose.onNodeWithText(month(today)).assertIsDisplayed()
    }

    // The editor dialog is used through its own semantics: under Robolectric its window keeps laying
    // itself out, and the rule's wait for every window to settle takes minutes while it is open.
    private fun editorNode(matches: (SemanticsConfiguration) -> Boolean): SemanticsNode {
        // One frame lets the dialog compose, and the short looper idle runs the layout posted for
        // its window without the rule's full idle wait.
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Depth-first search down the view tree for the first Compose root view, since a window's
        // top view need not be one itself.
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::root)
        val windows = WindowManagerGlobal.getInstance()
        // The last registered window root is taken to be the dialog's. single throws unless
        // exactly one node matches, so every matcher must pick out a unique node.
        return root(windows.getRootView(windows.viewRootNames.last()))!!.semanticsOwner
            .getAllSemanticsNodes(mergingEnabled = true).single { matches(it.config) }
    }

    /**
     * Compares the node's whole text list with the one string, so in the merged tree a button
     * whose only text is Сохранить matches.
     */
    private fun editorText(text: String) = editorNode { it.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) == listOf(text) }

    /**
     * Calls SetText directly, which replaces the field's content: typing Позвонить завтра later
     * leaves exactly that text, not the two joined.
     */
    private fun typeInEditor(text: String) = editorNode { SemanticsActions.SetText in it }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))

    @Test fun notesAreAddedEditedAndDeleted() {
        saved("demo", anna)
        launch()
        waitFor("Свободных окон: 2")
        compose.onNodeWithText("+").performClick()
        assertTrue(SemanticsProperties.Disabled in editorText("Сохранить").config)
        typeInEditor("Позвонить")
        // The click action is invoked directly because performClick would wait for the dialog
        // window to go idle.
        editorText("Сохранить").config[SemanticsActions.OnClick].action!!()
        waitFor("Позвонить")
        todayCell("2 •").assertIsDisplayed()
        compose.onNodeWithText("Позвонить").performClick()
        editorText("Изменить заметку")
        typeInEditor("Позвонить завтра")
        editorText("Сохранить").config[SemanticsActions.OnClick].action!!()
        waitFor("Позвонить завтра")
        compose.onNodeWithText("Удалить").performClick()
        // Two nodes read Удалить; the one with a dialog ancestor is the confirmation.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        waitGone("Позвонить завтра")
        todayCell("2").assertIsDisplayed()
    }

    @Test fun backLeadsFromDoctorsToClinicAndBackToCalendar() {
        saved("demo", anna)
        val scenario = launch()
        waitFor("Свободных окон: 2")
        compose.onNodeWithText("Сменить").performClick()
        waitFor("Петров Олег Ильич")
        scenario.back()
        compose.onNode(hasSetTextAction() and hasText("demo")).assertIsDisplayed()
        scenario.back()
        waitFor("Свободных окон: 2")
        compose.onNodeWithText("Сменить").assertIsDisplayed()
    }

    @Test fun modeIsRestoredAtTheNextStart() {
        // Two view models share one Application: the first stores the mode, and the second reads
        // it back as soon as it is built.
        CalendarViewModel(app).selectMode(CalendarMode.WEEK)
        assertEquals(CalendarMode.WEEK, CalendarViewModel(app).state.value.mode)
    }

    @Test fun autoRefreshReloadsTheScheduleEveryFiveMinutes() {
        saved("demo", anna)
        val vm = launch().viewModel()
        waitUntil { vm.state.value.run { !loading && days.isNotEmpty() } }
        val loaded = vm.state.value.lastUpdated
        // Four minutes of looper time after the load is short of the five-minute interval, so
        // lastUpdated must stay the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        compose.waitForIdle()
        assertEquals(loaded, vm.state.value.lastUpdated)
        // One more minute reaches five minutes since the load, so the reload runs and lastUpdated
        // moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        waitUntil { vm.state.value.run { !loading && lastUpdated != loaded } }
    }

    @Test fun scheduleFailuresReachTheErrorBar() {
        // A site whose second page fails, then one that can't be resolved.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        site.createContext("/web2") { exchange ->
            val first = "nn=0" in exchange.requestURI.rawQuery
            // One doctor, d17, with a single free 09:00 slot today and a link to the page at
            // offset 7.
            val body = ("<div onclick=\"F_GO('schedule','d17')\">Анна</div><input name=\"pp\" value=\"d17\">" +
                "<table class=\"_sch1\"><tr><td class=\"_sch2\">${today.format(DateTimeFormatter.ofPattern("d MMMM yyyy", ru))}</td></tr>" +
                "<tr><td>09:00</td><td>Можно записаться</td></tr></table>" +
                "<a href=\"https://velvedex.pro/web2?cc=demo&pg=SCHEDULE&pp=d17&nn=7\">+7</a>").toByteArray()
            exchange.sendResponseHeaders(if (first) 200 else 500, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        site.start()
        try {
            System.setProperty("velvedex.url", "http://127.0.0.1:${site.address.port}")
            saved("demo", anna)
            launch().use {
                // The 500 at offset 7 marks the schedule as partial instead of failing it, and the
                // one free slot from the first page is kept.
                waitFor("Расписание загружено частично.")
                compose.onNodeWithText("Свободных окон: 1").assertIsDisplayed()
            }
            // The .invalid top-level domain is reserved and never resolves, so even the first page
            // cannot be fetched.
            System.setProperty("velvedex.url", "http://schedule.invalid")
            launch().use { waitFor("Нет связи с Velvedex.") }
        } finally {
            site.stop(0)
            pointAtSite()
        }
    }
}
