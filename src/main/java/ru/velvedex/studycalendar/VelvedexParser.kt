/*
 * Extracts doctors, dated slot schedules and schedule-link day offsets from jsoup Documents. Each
 * public function works alone on one Document, sharing only the precompiled regexes and the month
 * list. days passes its parsed tables to CalendarData.mergeDays, and each slot cell is classified
 * by windowStatus, which compares the cell's visible text and labels with SlotStatus labels.
 */
package ru.velvedex.studycalendar

import java.net.URI
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Locale
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

object VelvedexParser {
    /**
     * Group 1 captures the id from a call such as F_GO('schedule','d42'), with either quote style;
     * the id must be d followed by digits.
     */
    private val doctorCall = Regex("""F_GO\(\s*['"]schedule['"]\s*,\s*['"](d\d+)['"]""", RegexOption.IGNORE_CASE)
    /**
     * Genitive month names in calendar order, so index plus one is the month number.
     */
    private val monthNames = listOf(
        "января",
        "февраля",
        "марта",
        "апреля",
        "мая",
        "июня",
        "июля",
        "августа",
        "сентября",
        "октября",
        "ноября",
        "декабря"
    )
    /**
     * For "5 марта 2024" the groups are 5, марта and 2024; the month word may contain only
     * Cyrillic letters.
     */
    private val datePattern = Regex("""(\d{1,2})\s+([а-яё]+)\s+(\d{4})""", RegexOption.IGNORE_CASE)

    fun doctors(doc: Document): List<Doctor> = doc.select("[onclick]")
        .mapNotNull { element ->
            val id = doctorCall.find(element.attr("onclick"))?.groupValues?.get(1)
            // Matching elements with blank text are dropped, and distinctBy keeps the first
            // element for each id.
            if (id == null || element.text().isBlank()) null else Doctor(id, element.text())
        }
        .distinctBy { it.id }

    fun days(doc: Document): List<ScheduleDay> = doc.select("table._sch1")
        .mapNotNull { table ->
            val heading = table.selectFirst("._sch2, ._sch2m") ?: table.selectFirst("tr")
            val headingText = heading?.text().orEmpty()
            val match = datePattern.find(headingText) ?: return@mapNotNull null
            // Unknown month names give 0, which LocalDate rejects below
            val month = monthNames.indexOf(match.groupValues[2].lowercase(Locale.ROOT)) + 1
            // runCatching turns an impossible date such as 31 февраля into a skipped table.
            val date = runCatching {
                LocalDate.of(match.groupValues[3].toInt(), month, match.groupValues[1].toInt())
            }.getOrNull() ?: return@mapNotNull null

            val slots = table.select("tr").mapNotNull { row ->
                val cells = row.children().filter { it.tagName() == "td" }
                val time = cells.firstOrNull()?.text().orEmpty()
                // Only rows with at least two td cells whose first cell is exactly HH:MM become
                // slots.
                if (cells.size < 2 || !time.matches(Regex("""\d{2}:\d{2}"""))) {
                    null
                } else {
                    val status = windowStatus(cells[1])
                    Slot(time, status == SlotStatus.AVAILABLE, status)
                }
            }
            // When a time repeats within one table, the first row is kept.
            ScheduleDay(date, slots.distinctBy { it.time })
        }
        .let(CalendarData::mergeDays)

    private fun Element.hiddenByStyle(): Boolean {
        // Whitespace is stripped so that "display: none" also matches.
        val style = attr("style").lowercase(Locale.ROOT).replace(Regex("""\s+"""), "")
        return style.contains("display:none") || style.contains("visibility:hidden")
    }

    private fun Element.isHidden(): Boolean {
        return hasAttr("hidden") ||
            attr("aria-hidden").equals("true", ignoreCase = true) ||
            hiddenByStyle()
    }

    // Derives the slot status from the visible text, titles and aria labels of the cell
    private fun windowStatus(cell: Element): SlotStatus {
        // A cell with any hidden ancestor is UNKNOWN without its labels being read.
        if ((cell.parents() + cell).any { it.isHidden() }) return SlotStatus.UNKNOWN
        // The clone lets hidden descendants be removed without changing the source document.
        val visible = cell.clone()
        visible.select("script,style,[hidden],[aria-hidden=true]").remove()
        visible.select("[style]").filter { it.hiddenByStyle() }.forEach { it.remove() }
        val labels = buildList {
            add(visible.text())
            // allElements includes the clone root, so the cell's own title and aria-label count.
            visible.allElements.forEach { element ->
                add(element.attr("title"))
                add(element.attr("aria-label"))
            }
        }.map { it.replace('\u00A0', ' ').replace(Regex("""\s+"""), " ").trim() }

        // A label must equal a status label exactly after whitespace normalization, and the order
        // sets priority: UNAVAILABLE beats AVAILABLE, which beats BOOKED.
        return when {
            labels.any { it.equals(SlotStatus.UNAVAILABLE.label, ignoreCase = true) } ->
                SlotStatus.UNAVAILABLE
            labels.any { it.equals(SlotStatus.AVAILABLE.label, ignoreCase = true) } ->
                SlotStatus.AVAILABLE
            labels.any {
                it.equals(SlotStatus.BOOKED.label, ignoreCase = true) ||
                    it.equals("Нет возможности записи", ignoreCase = true)
            } -> SlotStatus.BOOKED
            else -> SlotStatus.UNKNOWN
        }
    }

    // Collects the day offsets ("nn") of schedule links for the given clinic code and doctor
    fun offsets(doc: Document, code: String, doctorId: String): List<Int> = doc.select("a[href]")
        .mapNotNull { anchor ->
            val uri = runCatching { URI(anchor.absUrl("href")) }.getOrNull()
                ?: return@mapNotNull null
            // A missing or unresolvable href leaves a URI with no host, so it is skipped here.
            if (uri.host != "velvedex.pro" || uri.path != "/web2") return@mapNotNull null
            // Keys stay raw while values are decoded, and a repeated key keeps its last value.
            val params = (uri.rawQuery ?: "").split('&').associate {
                val item = it.split('=', limit = 2)
                item[0] to URLDecoder.decode(item.getOrElse(1) { "" }, "UTF-8")
            }
            if (params["cc"] != code ||
                params["pg"]?.equals("SCHEDULE", ignoreCase = true) != true ||
                params["pp"] != doctorId
            ) {
                null
            } else {
                (params["nn"]?.toIntOrNull() ?: 0).takeIf { it in 0..730 }
            }
        }
        .distinct()
        .sorted()
}
