// Stand-in for the clinic schedule site (GET /web2) that VelvedexRepository reads, which can't be
// reached from here. An HTTP server on 127.0.0.1 that computes its pages from clinics.txt beside it
// and the current date: without pp the clinic's doctors, with pp also that doctor's week from
// today + nn and links to the following weeks. The app is pointed at it by the system property
// velvedex.url (see README).
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class ScheduleSite(data: File = File("stubs/schedule-site/clinics.txt")) {
    private val lines = data.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
    /** clinic, id, name */
    private val doctors = lines.filter { it.startsWith("doctor ") }.map { it.split(" ", limit = 4).drop(1) }
    /** doctor id, days of the week, time, status */
    private val slots = lines.filter { it.startsWith("slot ") }.map { it.split(" ").drop(1) }
    private val heading = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/web2") { exchange ->
            val body = page(exchange.requestURI.rawQuery.orEmpty()).toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    private fun page(query: String): String {
        val params = query.split('&').associate {
            val pair = it.split('=', limit = 2)
            pair[0] to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        val clinic = params["cc"].orEmpty()
        val staff = doctors.filter { it[0] == clinic }
        val html = StringBuilder("<html><body><div class=\"doctors\">")
        staff.forEach { html.append("<div onclick=\"F_GO('schedule','${it[1]}', 0)\">${it[2]}</div>") }
        html.append("</div>")
        val doctor = staff.firstOrNull { it[1] == params["pp"] } ?: return html.append("</body></html>").toString()
        val offset = params["nn"]?.toIntOrNull() ?: 0
        html.append("<input type=\"hidden\" name=\"pp\" value=\"${doctor[1]}\">")
        for (day in 0 until WEEK) {
            val date = LocalDate.now().plusDays((offset + day).toLong())
            html.append("<table class=\"_sch1\"><tr><td class=\"_sch2\" colspan=\"2\">${date.format(heading)}</td></tr>")
            slots.filter { it[0] == doctor[1] && date.dayOfWeek.value.toString() in it[1] }
                .forEach { html.append("<tr><td>${it[2]}</td>${cell(it[3])}</tr>") }
            html.append("</table>")
        }
        for (next in offset + WEEK until WEEKS * WEEK step WEEK) {
            html.append("<a href=\"https://velvedex.pro/web2?cc=$clinic&pg=SCHEDULE&pp=${doctor[1]}&nn=$next\">+$next</a> ")
        }
        return html.append("</body></html>").toString()
    }

    // The site shows a status as text or only as a title.
    private fun cell(status: String) = when (status) {
        "free" -> "<td>Можно записаться</td>"
        "booked" -> "<td title=\"Пациент записан\">&nbsp;</td>"
        else -> "<td title=\"Нет возможности записаться\">&nbsp;</td>"
    }

    private companion object {
        const val WEEK = 7
        const val WEEKS = 4
    }
}
