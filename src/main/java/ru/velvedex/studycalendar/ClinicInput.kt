/*
 * Turns user input (a bare clinic code, a velvedex.pro link or an HTML iframe snippet) into one
 * clinic code, and throws IllegalArgumentException with a user-facing message for anything else.
 * An HTML snippet is reduced to its iframe src, which then passes the same URL checks as a pasted
 * link. The result, or the raw input, must then match a character whitelist.
 */
package ru.velvedex.studycalendar

import java.net.URI
import java.net.URLDecoder
import org.jsoup.Jsoup

/** Разбирает строку ввода и возвращает только публичный код клиники Velvedex. */
object ClinicInput {
    fun parse(input: String): String {
        var value = input.trim()
        if (value.contains("<")) {
            // Any "<" makes the whole value HTML, and only the first iframe with a src is used.
            value = Jsoup.parse(value).selectFirst("iframe[src]")?.attr("src")
                ?: throw IllegalArgumentException("Вставьте iframe с адресом расписания Velvedex.")
        }
        if (value.startsWith("https://", true) || value.startsWith("http://", true)) {
            // Source copied from HTML may still contain "&amp;", which would hide the second and
            // later query parameters.
            val url = runCatching { URI(value.replace("&amp;", "&")) }.getOrNull()
                ?: throw IllegalArgumentException("Не удалось прочитать ссылку.")
            // Код не должен появляться в userinfo, порту или другом домене до проверки origin.
            if (!url.scheme.equals("https", true) || !url.host.equals("velvedex.pro", true) ||
                url.path != "/web2" || url.userInfo != null || url.port != -1
            ) throw IllegalArgumentException("Нужна ссылка https://velvedex.pro/web2?cc=код_клиники")
            // Exactly one "cc=" pair is allowed, so "cc=a&cc=b" is rejected and a bare "cc" does
            // not count. The value is decoded only after the split, so an encoded %26 stays inside
            // the code.
            val codes = url.rawQuery.orEmpty().split('&')
                .map { it.split('=', limit = 2) }.filter { it.first() == "cc" && it.size == 2 }
            if (codes.size != 1) throw IllegalArgumentException("В ссылке должен быть ровно один код клиники cc.")
            value = URLDecoder.decode(codes.single()[1], "UTF-8").trim()
        }
        // Публичный код не признаётся корректным только из-за правильной длины.
        if (value.length !in 1..120 || !Regex("""[\p{L}\p{N}._-]+""").matches(value))
            throw IllegalArgumentException("Введите код клиники без пробелов или вставьте полную ссылку/iframe.")
        // Rejects the placeholder text shown in the example link.
        if (value.contains("Доменное-имя", ignoreCase = true))
            throw IllegalArgumentException("Замените пример на настоящий код клиники.")
        return value
    }
}
