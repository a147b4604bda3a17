/*
 * Loads schedule pages as HTML, either over HTTP with Jsoup or through an injected loader, and
 * parses them with VelvedexParser. loadDoctors reads the doctor list from the first page.
 * loadSchedule crawls breadth-first from offset 0 through the offsets each page links, merging
 * days by date and reporting each interim result. The result is marked partial when a later page
 * fails or unvisited offsets remain.
 */
package ru.velvedex.studycalendar

import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class VelvedexRepository(
    private val pageLoader: ((String, String, Int) -> Document)? = null
) {
    /**
     * The base comes from the velvedex.url system property; for example, code "a b" with no doctor
     * gives ".../web2?cc=a+b&pg=SCHEDULE&embed&nn=0".
     */
    private fun url(code: String, doctor: String = "", offset: Int = 0) =
        "${System.getProperty("velvedex.url", "https://velvedex.pro")}/web2?cc=${URLEncoder.encode(code, "UTF-8")}" +
            "&pg=SCHEDULE&embed" + (if (doctor.isEmpty()) "" else "&pp=$doctor") +
            "&nn=$offset"

    private fun fetch(code: String, doctor: String = "", offset: Int = 0): Document {
        // An injected loader replaces the network entirely, which keeps the status checks below
        // out of its path.
        pageLoader?.let { return it(code, doctor, offset) }
        val response = Jsoup.connect(url(code, doctor, offset))
            .timeout(20_000)
            .maxBodySize(4 * 1024 * 1024)
            .followRedirects(false)
            .userAgent("VelvedexStudyCalendar/1.1")
            .execute()
        if (response.statusCode() != 200) {
            throw IllegalStateException("Сайт вернул ответ ${response.statusCode()}.")
        }
        return response.parse()
    }

    suspend fun loadDoctors(code: String): List<Doctor> = withContext(Dispatchers.IO) {
        VelvedexParser.doctors(fetch(code)).ifEmpty {
            throw IllegalStateException("проверьте Доменное имя")
        }
    }

    suspend fun loadSchedule(
        code: String,
        doctor: String,
        onProgress: (Schedule) -> Unit = {}
    ): Schedule = withContext(Dispatchers.IO) {
        val pending = ArrayDeque<Int>().apply { add(0) }
        val visited = linkedSetOf<Int>()
        val days = linkedMapOf<LocalDate, ScheduleDay>()
        var partial = false
        // Walk the linked schedule pages breadth-first, at most 64 of them.
        while (pending.isNotEmpty() && visited.size < 64) {
            currentCoroutineContext().ensureActive()
            val offset = pending.removeFirst()
            // The same offset can be queued again after being visited, so duplicates are dropped
            // here.
            if (!visited.add(offset)) continue
            val page = try {
                fetch(code, doctor, offset)
            } catch (error: Exception) {
                // Only the first page is required; failures on later pages just mark the result
                // partial.
                if (offset == 0) throw error
                partial = true
                continue
            }
            currentCoroutineContext().ensureActive()
            val listedDoctors = VelvedexParser.doctors(page)
            if (listedDoctors.none { it.id == doctor }) {
                throw IllegalStateException("Выбранный врач недоступен.")
            }
            // The page must echo the requested doctor in its pp input, so another doctor's days
            // are never merged.
            if (page.selectFirst("input[name=pp]")?.attr("value") != doctor) {
                throw IllegalStateException("Расписание выбранного врача недоступно.")
            }
            // Known and new days are merged together, and the result overwrites entries by date.
            CalendarData.mergeDays(days.values + VelvedexParser.days(page))
                .forEach { day -> days[day.date] = day }
            if (days.isNotEmpty()) {
                onProgress(Schedule(days.values.sortedBy { it.date }, partial))
            }
            VelvedexParser.offsets(page, code, doctor)
                .filter { candidate -> candidate !in visited && candidate !in pending }
                .forEach { candidate -> pending.add(candidate) }
        }
        if (days.isEmpty()) throw IllegalStateException("Расписание недоступно.")
        // Offsets left pending after the 64-page cap also mark the schedule partial.
        Schedule(days.values.sortedBy { it.date }, partial || pending.isNotEmpty())
    }
}
