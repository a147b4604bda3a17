/*
 * Asks the portal over HTTP on the IO dispatcher whether a clinic domain is registered, and
 * returns the name and domain the portal sends back. A response is accepted only if the final URL
 * after redirects is https on one of two allowed hosts. The JSON must also hold a boolean
 * registered set to true and string clinic fields. Every failure surfaces as PortalCheckException,
 * except coroutine cancellation.
 */
package ru.velvedex.studycalendar

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup

/** Проверяет домен клиники GET-запросом к порталу. */
class PortalClient : ClinicVerifier {
    override suspend fun verify(domain: String): RegisteredClinic = withContext(Dispatchers.IO) {
        try {
            val encoded = URLEncoder.encode(domain, "UTF-8") // Домен передаётся в одном параметре, неожиданный ввод не меняет query.
            // Requests time out after 15 s and bodies are capped at 32 KB. Redirects are followed,
            // but the final host is checked below.
            val response = Jsoup.connect("$ENDPOINT?action=check&domain=$encoded").ignoreContentType(true)
                .followRedirects(true).timeout(15_000).maxBodySize(32_768)
                .userAgent("VelvedexCalendar/1.8").execute()
            val final = response.url()
            // Locale.ROOT avoids locale-specific lowercasing, such as the Turkish dotless i,
            // breaking the match.
            if (final.protocol != "https" || final.host.lowercase(Locale.ROOT) !in setOf("calendar-portal.example", "www.calendar-portal.example"))
                throw PortalCheckException("Не удалось проверить домен на портале.")
            val data = JSONObject(response.body())
            // Requires a real JSON boolean, because getBoolean alone would also accept the string
            // "true".
            if (!data.has("registered") || data.get("registered") !is Boolean) throw PortalCheckException("Портал вернул некорректный ответ.")
            if (!data.getBoolean("registered")) throw PortalCheckException("Домен не найден в списке клиник.")
            // A missing clinic object throws JSONException, which the generic handler reports.
            val clinic = data.getJSONObject("clinic")
            val name = clinic.get("name")
            val confirmed = clinic.get("domain")
            // A null, number or nested object in either field is rejected.
            if (name !is String || confirmed !is String) throw PortalCheckException("Портал вернул некорректное подтверждение.")
            RegisteredClinic(name, confirmed)
        } catch (e: CancellationException) {
            // Rethrown first so that cancelling the coroutine is not turned into a portal error.
            throw e
        } catch (e: PortalCheckException) {
            // Messages written above reach the user unchanged.
            throw e
        } catch (e: Exception) {
            // Прочие ошибки приводятся к единому тексту, без вывода внутренних деталей.
            throw PortalCheckException("Не удалось связаться с порталом. Повторите подключение.")
        }
    }
    companion object { const val ENDPOINT = "https://calendar-portal.example/Calendar/index.php" }
}
