/*
 * Plain JVM tests of the app's rules: ClinicInput parsing and its refusal messages,
 * RegistrationGate's portal check, VelvedexRepository's page walk, VelvedexParser, CalendarData
 * merging and markers, and RefreshTiming. The gate and the repository get fake verifiers and
 * loaders, so no network is used. The page helper builds schedule pages as Jsoup documents.
 */
package ru.velvedex.studycalendar

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private val day = LocalDate.of(2026, 12, 16)

    @Test fun clinicInputAcceptsCodeLinkAndIframe() {
        // Surrounding spaces are trimmed; Cyrillic letters, digits, dots, hyphens and underscores
        // all stay part of the code.
        assertEquals("клиника-7.msk_ru", ClinicInput.parse("  клиника-7.msk_ru "))
        // An HTML-escaped &amp; still separates the parameters, and cc is found wherever it stands
        // in the query.
        assertEquals("demo", ClinicInput.parse("https://velvedex.pro/web2?pg=SCHEDULE&amp;cc=demo&amp;nn=7"))
        assertEquals("demo", ClinicInput.parse("<iframe width=\"100%\" src=\"https://velvedex.pro/web2?cc=demo&amp;embed\"></iframe>"))
    }

    @Test fun clinicInputRefusals() {
        fun refused(input: String) = assertThrows(IllegalArgumentException::class.java) { ClinicInput.parse(input) }.message
        assertEquals("Вставьте iframe с адресом расписания Velvedex.", refused("<div>demo</div>"))
        assertEquals("Не удалось прочитать ссылку.", refused("https://velvedex.pro/web2?cc=a b"))
        // The host must be velvedex.pro itself; a longer name that merely begins with it is
        // refused.
        assertEquals("Нужна ссылка https://velvedex.pro/web2?cc=код_клиники", refused("https://velvedex.pro.evil/web2?cc=demo"))
        assertEquals("В ссылке должен быть ровно один код клиники cc.", refused("https://velvedex.pro/web2?pg=SCHEDULE"))
        assertEquals("Введите код клиники без пробелов или вставьте полную ссылку/iframe.", refused("demo clinic"))
        assertEquals("Замените пример на настоящий код клиники.", refused("Доменное-имя"))
    }

    private class Store(override var portalVerified: Boolean = false) : RegistrationStore {
        var saved: RegisteredClinic? = null
        override fun savePortalVerification(clinic: RegisteredClinic) { saved = clinic; portalVerified = true }
    }

    private fun gate(store: Store, answer: RegisteredClinic) = RegistrationGate(store, object : ClinicVerifier {
        override suspend fun verify(domain: String) = answer
    })

    @Test fun registrationGateSavesOnlyAGoodAnswer() = runBlocking {
        // Because this verifier throws, passing proves ensure never asks the portal once the store
        // is verified.
        val never = RegistrationGate(Store(portalVerified = true), object : ClinicVerifier {
            override suspend fun verify(domain: String): RegisteredClinic = error("verified already")
        })
        never.ensure("demo")
        // These answers are refused: a blank name, a name of 201 emoji, and a domain other than
        // the one asked for.
        listOf(RegisteredClinic(" ", "demo"), RegisteredClinic("😀".repeat(201), "demo"), RegisteredClinic("Клиника", "other"))
            .forEach { answer ->
                val store = Store()
                assertThrows(PortalCheckException::class.java) { runBlocking { gate(store, answer).ensure("demo") } }
                assertEquals(null, store.saved)
            }
        val store = Store()
        // 200 emoji are still accepted, and DEMO matches demo, so the domain comparison ignores
        // case.
        val good = RegisteredClinic("😀".repeat(200), "DEMO")
        gate(store, good).ensure("demo")
        assertEquals(good, store.saved)
    }

    /**
     * Builds one page: doctor sets the F_GO id, pp sets the hidden input, each date gets a table
     * with a free 09:00 slot, and each offset gets a link.
     */
    private fun page(doctor: String = "d17", pp: String = doctor, dates: List<LocalDate> = listOf(day), links: List<Int> = emptyList()) =
        Jsoup.parse(
            "<div onclick=\"F_GO('schedule','$doctor')\">Анна</div><input name=\"pp\" value=\"$pp\">" +
                dates.joinToString("") { "<table class=\"_sch1\"><tr><td class=\"_sch2\">${it.dayOfMonth} декабря 2026</td></tr><tr><td>09:00</td><td>Можно записаться</td></tr></table>" } +
                links.joinToString("") { "<a href=\"https://velvedex.pro/web2?cc=demo&pg=SCHEDULE&pp=d17&nn=$it\">$it</a>" }
        )

    @Test fun scheduleWalkFollowsEachPageOnceAndMarksFailedPagesPartial() = runBlocking {
        val asked = mutableListOf<Int>()
        val progress = mutableListOf<Schedule>()
        val repository = VelvedexRepository { _, _, offset ->
            asked += offset
            when (offset) {
                // Page 0 links to 0, 1 and 2, and page 1 links to 0, 2 and 3. Each offset is
                // fetched once, so asked is 0, 1, 2, 3. The failures at 2 and 3 make the result
                // incomplete, and the repeated day merges into day and day+1.
                0 -> page(links = listOf(0, 1, 2))
                1 -> page(dates = listOf(day.plusDays(1), day), links = listOf(0, 2, 3))
                else -> error("no page")
            }
        }
        val schedule = repository.loadSchedule("demo", "d17") { progress += it }
        assertEquals(listOf(0, 1, 2, 3), asked)
        assertEquals(listOf(day, day.plusDays(1)), schedule.days.map { it.date })
        assertTrue(schedule.incomplete)
        // progress is reported after each page that loads, with the days merged so far: one after
        // page 0, two after page 1.
        assertEquals(listOf(1, 2), progress.map { it.days.size })
    }

    @Test fun scheduleWalkFailures() {
        fun failure(loader: (String, String, Int) -> Document) =
            assertThrows(Exception::class.java) { runBlocking { VelvedexRepository(loader).loadSchedule("demo", "d17") } }.message
        // The page must name the requested doctor in F_GO and in pp, and must hold at least one
        // day; otherwise loading fails with these messages.
        assertEquals("Выбранный врач недоступен.", failure { _, _, _ -> page(doctor = "d23") })
        assertEquals("Расписание выбранного врача недоступно.", failure { _, _, _ -> page(pp = "d23") })
        assertEquals("Расписание недоступно.", failure { _, _, _ -> page(dates = emptyList()) })
        // A loader error on the first page is passed on with its own message instead of giving a
        // partial schedule.
        assertEquals("offline", failure { _, _, _ -> error("offline") })
    }

    @Test fun parserReadsStatusesDatesAndOffsets() {
        val doc = Jsoup.parse(
            """
            <div onclick="F_GO('schedule','d17', 1)">Анна</div><div onclick="F_GO('schedule','d17')">Дубль</div>
            <div onclick="F_GO('schedule','d23')"> </div><div onclick="other()">Нет</div>
            <table class="_sch1"><tr><td class="_sch2">16 декабря 2026</td></tr>
              <tr><td>09:00</td><td>Можно записаться</td></tr>
              <tr><td>09:30</td><td><span title="Пациент записан"></span></td></tr>
              <tr><td>10:00</td><td aria-label="Нет возможности записаться">Можно записаться</td></tr>
              <tr style="display: none"><td>10:30</td><td>Можно записаться</td></tr>
              <tr><td>11:00</td><td><span hidden>Можно записаться</span></td></tr>
              <tr><td>9:00</td><td>Можно записаться</td></tr></table>
            <table class="_sch1"><tr><td class="_sch2">30 февраля 2026</td></tr><tr><td>09:00</td><td>Можно записаться</td></tr></table>
            <a href="https://velvedex.pro/web2?cc=demo&pg=SCHEDULE&pp=d17&nn=7">7</a>
            <a href="https://velvedex.pro/web2?cc=demo&pg=schedule&pp=d17&nn=14">14</a>
            <a href="https://velvedex.pro/web2?cc=demo&pg=SCHEDULE&pp=d23&nn=21">21</a>
            <a href="https://velvedex.pro/web2?cc=other&pg=SCHEDULE&pp=d17&nn=28">28</a>
            <a href="https://elsewhere.pro/web2?cc=demo&pg=SCHEDULE&pp=d17&nn=35">35</a>
            <a href="https://velvedex.pro/web2?cc=demo&pg=SCHEDULE&pp=d17&nn=999">999</a>
            """
        )
        // The extra F_GO argument is tolerated, the second d17 entry and the blank-named d23 are
        // dropped, and other onclick handlers are ignored.
        assertEquals(listOf(Doctor("d17", "Анна")), VelvedexParser.doctors(doc))
        val days = VelvedexParser.days(doc)
        // 30 февраля is not a real date, so that table yields no day.
        assertEquals(listOf(day), days.map { it.date })
        // A title or aria-label outranks the cell text, and hidden rows or spans give UNKNOWN. The
        // single-digit 9:00 row yields no slot.
        assertEquals(
            listOf("09:00" to SlotStatus.AVAILABLE, "09:30" to SlotStatus.BOOKED, "10:00" to SlotStatus.UNAVAILABLE,
                "10:30" to SlotStatus.UNKNOWN, "11:00" to SlotStatus.UNKNOWN),
            days.single().slots.map { it.time to it.status }
        )
        // Only links with the same host, clinic and doctor are kept, with pg matched in either
        // case; offset 999 is refused too.
        assertEquals(listOf(7, 14), VelvedexParser.offsets(doc, "demo", "d17"))
    }

    @Test fun calendarDataMergesAndMarksDays() {
        // Entries for the same date are combined: 09:00 and 10:00 each appear once, sorted, with
        // the values from the third entry.
        val merged = CalendarData.mergeDays(listOf(
            ScheduleDay(day.plusDays(1), listOf(Slot("10:00", false, SlotStatus.BOOKED))),
            ScheduleDay(day, listOf(Slot("10:00", false, SlotStatus.UNAVAILABLE), Slot("09:00", false, SlotStatus.BOOKED))),
            ScheduleDay(day, listOf(Slot("10:00", false, SlotStatus.BOOKED), Slot("09:00", true))),
        ))
        assertEquals(listOf(day, day.plusDays(1)), merged.map { it.date })
        assertEquals(listOf(Slot("09:00", true), Slot("10:00", false, SlotStatus.BOOKED)), merged[0].slots)

        val known = listOf(ScheduleDay(day.withDayOfMonth(3), emptyList()), ScheduleDay(day.withDayOfMonth(10), emptyList()))
        // With known days 3 and 10, a 5 moves forward to 10, a 12 falls back to 10 and a 3 stays;
        // with the flag set, 12 stays as given.
        assertEquals(day.withDayOfMonth(10), CalendarData.initialDate(day.withDayOfMonth(5), known, false))
        assertEquals(day.withDayOfMonth(10), CalendarData.initialDate(day.withDayOfMonth(12), known, false))
        assertEquals(day.withDayOfMonth(12), CalendarData.initialDate(day.withDayOfMonth(12), known, true))
        assertEquals(day.withDayOfMonth(3), CalendarData.initialDate(day.withDayOfMonth(3), known, false))

        // The marker is the free-slot count plus a dot when the flag is set. The day whose only
        // slot is booked gives 0 and counts as fully booked.
        assertEquals("1 •", CalendarData.dayMarker(merged[0], true))
        assertEquals("0", CalendarData.dayMarker(merged[1], false))
        assertTrue(CalendarData.isFullyBooked(merged[1]))
        val unknownOnly = ScheduleDay(day, listOf(Slot("09:00", false)))
        // A slot with the default status adds nothing to the count, leaving only the dot, and the
        // day is not fully booked.
        assertEquals(" •", CalendarData.dayMarker(unknownOnly, true))
        assertFalse(CalendarData.isFullyBooked(unknownOnly))
    }

    @Test fun refreshTiming() {
        val interval = RefreshTiming.INTERVAL_MS
        // Arguments are last refresh and now. No refresh yet gives 0, 60 s elapsed leaves the
        // interval minus 60 000 ms, overdue gives 0, and a last time after now waits a full
        // interval.
        assertEquals(0L, RefreshTiming.delayMillis(null, 1_000))
        assertEquals(interval - 60_000, RefreshTiming.delayMillis(1_000, 61_000))
        assertEquals(0L, RefreshTiming.delayMillis(1_000, 1_000 + interval + 5))
        assertEquals(interval, RefreshTiming.delayMillis(5_000, 1_000))
    }
}
