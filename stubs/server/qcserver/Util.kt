// Stand-in for the app's server, written for testing and running the app on this machine.
// Small helpers: the error exception, date texts, JSON building and reading.
package qcserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/** A refusal that becomes {"status":"ERR","message":...}. */
class Fail(message: String) : Exception(message)

object Fmt {
    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val MONTH_NAMES = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    /** English month abbreviations, plus the Indonesian ones an Indonesian device sends. */
    private val MONTHS = MONTH_NAMES.mapIndexed { i, m -> m.lowercase() to i + 1 }.toMap() +
        mapOf("mei" to 5, "agu" to 8, "agt" to 8, "okt" to 10, "des" to 12)

    fun now(): String = LocalDateTime.now().format(STAMP)
    fun dayText(d: LocalDate) = "%02d %s %d".format(d.dayOfMonth, MONTH_NAMES[d.monthValue - 1], d.year)
    fun monthText(m: YearMonth) = "${MONTH_NAMES[m.monthValue - 1]} ${m.year}"

    /** "yyyy-MM-dd" (a trailing time is ignored) or "dd MMM yyyy"; null when not a date. */
    fun parseDay(text: String): LocalDate? {
        val s = text.trim()
        try {
            if (Regex("\\d{4}-\\d{2}-\\d{2}.*").matches(s)) return LocalDate.parse(s.substring(0, 10))
            val p = s.split(Regex("[\\s+]+"))
            val m = MONTHS[p.getOrNull(1)?.take(3)?.lowercase()] ?: return null
            if (p.size == 3) return LocalDate.of(p[2].toInt(), m, p[0].toInt())
        } catch (e: Exception) {
        }
        return null
    }

    /** "MMM yyyy" (space, '+' or several spaces between) or "yyyy-MM"; null when not a month. */
    fun parseMonth(text: String): YearMonth? {
        val s = text.trim()
        try {
            if (Regex("\\d{4}-\\d{2}").matches(s)) return YearMonth.parse(s)
            val p = s.split(Regex("[\\s+]+"))
            val m = MONTHS[p[0].take(3).lowercase()] ?: return null
            if (p.size == 2) return YearMonth.of(p[1].toInt(), m)
        } catch (e: Exception) {
        }
        return null
    }

    fun num(v: Double) = "%.2f".format(v)
}

/** Case-insensitive substring test; an empty query matches everything. */
fun String.has(query: String) = query.isEmpty() || contains(query, ignoreCase = true)

/** JSON object from pairs; null becomes "" so that strings are never null. */
fun obj(vararg kv: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in kv) when (v) {
        null -> o.addProperty(k, "")
        is JsonElement -> o.add(k, v)
        is Number -> o.addProperty(k, v)
        else -> o.addProperty(k, v.toString())
    }
    return o
}

fun arr(items: Iterable<JsonElement>) = JsonArray().also { a -> items.forEach { a.add(it) } }

/**
 * A nested list sent by the app: one form field holding a JSON array whose elements are JSON
 * strings, each holding an object. Plain objects are accepted too. Empty field = empty list.
 */
fun nestedList(text: String, field: String): List<JsonObject> {
    if (text.isBlank()) return emptyList()
    fun parse(s: String): JsonElement = try {
        JsonParser().parse(s)
    } catch (e: Exception) {
        throw Fail("Field '$field' is not valid JSON")
    }
    val top = parse(text)
    if (!top.isJsonArray) throw Fail("Field '$field' must be a JSON array")
    return top.asJsonArray.map { el ->
        val e = if (el.isJsonPrimitive && el.asJsonPrimitive.isString) parse(el.asString) else el
        if (!e.isJsonObject) throw Fail("Each element of '$field' must be an object")
        e.asJsonObject
    }
}

fun JsonObject.int(key: String): Int {
    val e = get(key)
    if (e == null || e.isJsonNull || (e.isJsonPrimitive && e.asString == "")) return 0
    return try { e.asInt } catch (x: Exception) { throw Fail("'$key' must be a whole number") }
}

fun JsonObject.dbl(key: String): Double {
    val e = get(key)
    if (e == null || e.isJsonNull || (e.isJsonPrimitive && e.asString == "")) return 0.0
    val v = try { e.asDouble } catch (x: Exception) { throw Fail("'$key' must be a number") }
    if (v.isNaN() || v.isInfinite()) throw Fail("'$key' must be a finite number")
    return v
}

fun JsonObject.str(key: String): String {
    val e = get(key)
    return if (e == null || e.isJsonNull) "" else if (e.isJsonPrimitive) e.asString.trim() else e.toString()
}
