/*
 * Turns birthday lists from the device calendar, CSV/TSV text, XLSX workbooks and ICS text or URLs
 * into Colleague entries wrapped in a Result. Every public entry point catches all exceptions and
 * returns them as the Result's error text instead of throwing. CSV and XLSX are first reduced to a
 * grid of trimmed strings and then passed to fromTable, which picks the name and date columns. ICS
 * text and calendar rows build Colleague entries directly after cleanTitle strips birthday
 * phrasing from the title. The object keeps no state between calls.
 */
package de.zalvolio.geburtstage

import android.content.ContentResolver
import android.content.Context
import android.provider.CalendarContract
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Node

/**
 * Einlesen von Geburtstagen aus verschiedenen Quellen:
 *
 * 1. Kalender auf dem Gerät – per Content-Provider; jährlich wiederkehrende
 *    Ganztagstermine aus allen sichtbaren Kalendern.
 * 2. CSV/TSV – Trennzeichen (Semikolon, Komma oder Tab) wird erkannt.
 * 3. ICS – als Datei oder per URL (webcal:// wird https://).
 *    "SUMMARY" liefert den Namen, "DTSTART" das Datum.
 * 4. XLSX – Standard-Excel-Format. Wird aus Tabellenblatt-XML + sharedStrings
 *    extrahiert. Kein externer Parser, nur java.util.zip + DocumentBuilderFactory.
 */
object BirthdayImport {

    /**
     * A non-null error marks a failed import; colleagues is then always empty. skipped counts
     * input records that were seen but rejected, and is always 0 for the calendar path.
     */
    class Result(val colleagues: List<Colleague>, val skipped: Int, val error: String? = null)

    /**
     * Highest column number colIndexOf accepts; "XFD" works out as 24·676 + 6·26 + 4 = 16384.
     */
    private const val MAX_XLSX_COLUMNS = 16384

    /**
     * Liest alle Ganztagstermine aus allen sichtbaren Kalendern,
     * deren RRULE jährlich wiederkehrend (FREQ=YEARLY) ist und deren deleted-Flag 0 ist.
     */
    fun fromGoogleCalendar(context: Context): Result {
        // Any exception, for example a missing calendar read permission, ends up as an error
        // Result in the catch below.
        return try {
            val cr: ContentResolver = context.contentResolver

            // IDs aller sichtbaren Kalender holen
            val calIds = mutableListOf<Long>()
            cr.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.VISIBLE,
                ),
                "${CalendarContract.Calendars.VISIBLE}=1",
                null, null
            )?.use { cur ->
                while (cur.moveToNext()) {
                    // Index 0 is _ID; VISIBLE is only filtered in the selection and never read.
                    calIds += cur.getLong(0)
                }
            }
            // With no visible calendar, the IN clause below would be empty, so the method returns
            // early.
            if (calIds.isEmpty()) return Result(emptyList(), 0)

            // Nur Ganztagstermine mit jährlicher RRULE, nicht gelöscht.
            val calIdList = calIds.joinToString(",")
            val list = mutableListOf<Colleague>()
            cr.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(
                    "title",
                    "dtstart",
                    "rrule",
                    "allDay",
                    "deleted",
                    "calendar_id"
                ),
                "allDay=1 AND deleted=0 AND rrule IS NOT NULL AND rrule LIKE '%FREQ=YEARLY%' AND calendar_id IN ($calIdList)",
                null,
                "title ASC"
            )?.use { cur ->
                while (cur.moveToNext()) {
                    // Rows with a null title are dropped without being counted.
                    val rawTitle = cur.getString(0) ?: continue
                    val dstart = cur.getLong(1)
                    val title = cleanTitle(rawTitle)
                    // dtstart ist in Millisekunden seit Epoche; vor 1970 ist er negativ
                    val first = if (title != null && !cur.isNull(1)) {
                        // Integer division by the milliseconds in a day gives the epoch day, e.g.
                        // 86400000 → day 1 → 1970-01-02. For all-day events this relies on dtstart
                        // sitting at midnight UTC.
                        try { LocalDate.ofEpochDay(dstart / 86400000L) } catch (_: Exception) { null }
                    } else null
                    // Dates outside 1800..2100 are silently ignored rather than counted as
                    // skipped.
                    if (title != null && first != null && first.year in 1800..2100) {
                        list += Colleague(title, "", first)
                    }
                }
            }
            Result(list, 0)
        } catch (e: Exception) {
            Result(emptyList(), 0, e.message ?: "Fehler")
        }
    }

    /** Manuelle Tabellendatei (CSV/TSV) – Trennzeichen wird erkannt. */
    fun fromCsv(input: InputStream): Result {
        return try {
            val text = readText(input)
            // Splitting on "\r\n" before "\n" and "\r" keeps Windows line ends from producing
            // extra empty lines.
            val lines = text.split("\r\n", "\n", "\r")
            // Only the first non-blank line that contains a separator decides; text with no ';',
            // ',' or tab anywhere yields the "Keine Daten gefunden" error.
            val sep = guessSeparator(lines) ?: return Result(emptyList(), 0, "Keine Daten gefunden")
            // Blank lines are removed here, so fromTable never sees them and does not count them
            // as skipped.
            val table = lines.mapNotNull { line ->
                if (line.isBlank()) null else splitCsvLine(line, sep)
            }
            fromTable(table)
        } catch (e: Exception) {
            Result(emptyList(), 0, e.message ?: "Fehler")
        }
    }

    /**
     * XLSX-Datei (Standard-Excel). Es werden nur xlsx-Zellen extrahiert
     * (sharedStrings + inlineStr + sheet-Rows) – ohne zusätzliche Dependencies.
     * Nutzt das erste gefundene Tabellenblatt.
     */
    fun fromXlsx(input: InputStream): Result {
        return try {
            val shared = mutableListOf<String>()
            var wsDoc: Document? = null

            // Shared strings are only resolved after the whole archive has been read, so it does
            // not matter whether sharedStrings.xml comes before or after the worksheet in the ZIP.
            ZipInputStream(input).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    when {
                        entry.name == "xl/sharedStrings.xml" -> {
                            // The parser closes the stream it reads, so it gets a copy of the entry
                            // and the archive stays open for the next one.
                            val doc = newDocumentBuilder()
                                .parse(zip.readBytes().inputStream())
                            // Each <si> is one shared-string slot. Its position in this list is
                            // the index that cells of type "s" refer to, so every slot must be
                            // appended, even empty ones.
                            val sis = doc.getElementsByTagName("si")
                            for (i in 0 until sis.length) {
                                val sb = StringBuilder()
                                collectText(sis.item(i), sb)
                                shared += sb.toString()
                            }
                        }
                        entry.name.startsWith("xl/worksheets/") && entry.name.endsWith(".xml") -> {
                            // Only the first worksheet entry in archive order is parsed; later
                            // sheets are skipped without being read.
                            if (wsDoc == null) {
                                wsDoc = newDocumentBuilder()
                                    .parse(zip.readBytes().inputStream())
                            }
                        }
                    }
                    entry = zip.nextEntry
                }
            }

            val doc = wsDoc ?: return Result(emptyList(), 0, "Kein Tabellenblatt gefunden")
            val rows = doc.getElementsByTagName("row")
            var gridW = 0
            val rows2d = mutableListOf<List<Pair<Int, String>>>()

            for (r in 0 until rows.length) {
                val row = rows.item(r)
                // Only direct children of <row> are walked. Whitespace text nodes between cells
                // fail the ELEMENT_NODE check below.
                val cells = mutableListOf<Pair<Int, String>>()
                var c = row.firstChild
                while (c != null) {
                    if (c.nodeType == Node.ELEMENT_NODE && c.nodeName == "c") {
                        val ci = colIndexOf(c)
                        val v = cellValue(c, shared)
                        // Cells without a usable "r" reference are dropped, because their column
                        // is unknown.
                        if (ci >= 0) {
                            cells += ci to v
                            // gridW ends up as the widest column index + 1 across all rows; a
                            // sheet with cells only in "C" gives 3.
                            if (ci + 1 > gridW) gridW = ci + 1
                        }
                    }
                    c = c.nextSibling
                }
                rows2d += cells
            }

            // A sheet without a single positioned cell counts as having no data.
            if (gridW == 0) return Result(emptyList(), 0, "Keine Daten gefunden")

            val table = rows2d.map { cells ->
                val row = Array(gridW) { "" }
                // Cells are placed by column index, so gaps stay "" and every row has the same
                // width, e.g. cells at A and C give ["x", "", "y"].
                cells.forEach { (c, v) -> row[c] = v.trim() }
                row.toList()
            }

            fromTable(table)
        } catch (e: Exception) {
            Result(emptyList(), 0, e.message ?: "Fehler")
        }
    }

    /**
     * ICS-Text. Aufgenommen werden Termine ohne RRULE oder mit FREQ=YEARLY;
     * der Name kommt aus SUMMARY, das Datum aus DTSTART.
     */
    fun fromIcs(input: InputStream): Result {
        return try {
            val text = readText(input)
            val list = mutableListOf<Colleague>()
            var skipped = 0
            // The text before the first BEGIN:VEVENT is discarded, and the marker is matched
            // case-sensitively.
            val events = text.split("BEGIN:VEVENT").drop(1)
            for (ev in events) {
                val block = ev.substringBefore("END:VEVENT")
                var summary: String? = null
                var dtstart: String? = null
                var rrule: String? = null
                for (line in unfold(block)) {
                    val up = line.uppercase()
                    // The first colon separates property and value, so parameters such as
                    // "DTSTART;VALUE=DATE:19900201" still yield "19900201".
                    val colon = line.indexOf(':')
                    if (colon < 0) continue
                    when {
                        up.startsWith("SUMMARY") -> summary = unescapeIcs(line.substring(colon + 1).trim())
                        up.startsWith("DTSTART") -> dtstart = line.substring(colon + 1).trim()
                        up.startsWith("RRULE") -> rrule = line.substring(colon + 1).trim().uppercase()
                    }
                }
                val name = summary?.let { cleanTitle(it) }
                // Events without an RRULE are accepted as well, so one-off entries are imported
                // just like yearly ones.
                val recurs = (rrule == null || rrule.contains("FREQ=YEARLY"))
                val first = parseIcsDate(dtstart)
                // Each rejected event (no usable title, a non-yearly rule or an unreadable date)
                // adds 1 to skipped.
                if (name == null || !recurs || first == null) { skipped++; continue }
                list.add(Colleague(name, "", first))
            }
            Result(list, skipped)
        } catch (e: Exception) {
            Result(emptyList(), 0, e.message ?: "Fehler")
        }
    }

    /**
     * ICS per URL herunterladen (z.B. `webcal://` eines geteilten Kalenders).
     *
     * `webcal://` wird zu `https://`; wenn kein Protokoll angegeben
     * wurde, wird `https://` vorangestellt. `http` bleibt erhalten.
     */
    fun fromIcsUrl(urlRaw: String): Result {
        var urlStr = urlRaw.trim()
        // webcal:// → https://
        if (urlStr.startsWith("webcal://", ignoreCase = true))
            urlStr = "https://${urlStr.substring(9)}"
        // Protokoll ergänzen wenn fehlend
        if (!urlStr.startsWith("https://", ignoreCase = true) &&
            !urlStr.startsWith("http://", ignoreCase = true))
            urlStr = "https://$urlStr"
        return try {
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Geburtstags-App)")
            // Reading responseCode sends the request; any code other than 200, including one left
            // after redirects, is returned as "HTTP <code>".
            val code = conn.responseCode
            if (code != 200) {
                conn.disconnect()
                return Result(emptyList(), 0, "HTTP $code")
            }
            val result = conn.inputStream.use { fromIcs(it) }
            conn.disconnect()
            result
        } catch (e: Exception) {
            Result(emptyList(), 0, e.message ?: "Fehler")
        }
    }

    /**
     * Gemeinsame Logik für CSV + XLSX: die erste Zeile wird als Header erkannt,
     * sonst werden Datums- und Namensspalten am Inhalt erkannt.
     */
    private fun fromTable(table: List<List<String>>): Result {
        if (table.isEmpty()) return Result(emptyList(), 0, "Keine Daten gefunden")
        // The first row is compared in lowercase. "Vorname" and "Nachname" contain "name", so a
        // header with only those columns is still recognised.
        val first = table.first().map { it.trim().lowercase() }
        val headerLooksLike = first.any {
            it.contains("name") || it.contains("geb") || it.contains("datum") || it.contains("date")
        }
        val dataRows = if (headerLooksLike) table.drop(1) else table

        var nameCol = -1
        var vorCol = -1
        var dateCol = -1
        if (headerLooksLike) {
            first.forEachIndexed { i, c ->
                when {
                    c.contains("vorname") -> vorCol = i
                    c.contains("nachname") -> nameCol = i
                    // Only an exact "name" header is used, and only if no Nachname column was
                    // seen; the date header keeps its first match.
                    c == "name" -> if (nameCol < 0) nameCol = i
                    c.contains("geb") || c.contains("datum") || c.contains("date") || c.contains("birth") ->
                        if (dateCol < 0) dateCol = i
                }
            }
            // If only a Vorname column exists, it becomes the main name column so rows are not all
            // rejected.
            if (nameCol < 0 && vorCol >= 0) { nameCol = vorCol; vorCol = -1 }
        }
        // The content-based search runs when the header left the date column or both name columns
        // unresolved, or when there is no header at all.
        if (dateCol < 0 || (nameCol < 0 && vorCol < 0)) {
            val sample = dataRows.take(50)
            if (sample.isEmpty()) return Result(emptyList(), 0, "Keine Daten gefunden")
            // Short rows are treated as empty in those columns, so the widest row decides how many
            // columns are checked.
            val width = sample.maxOf { it.size }
            // Von rechts die erste Spalte suchen, in der mind. 70 % der Werte Datumsangaben sind
            var dc = dateCol
            for (c in width - 1 downTo 0) {
                val score = sample.count { r ->
                    val v = if (c < r.size) r[c].trim() else ""
                    v.isNotEmpty() && parseDate(v) != null
                }
                // At least 70 % of the sample must parse as a date; with 50 rows that means 35
                // hits, with 3 rows all 3. If no column qualifies, dc keeps any date column taken
                // from the header.
                if (score * 10 >= sample.size * 7) { dc = c; break }
            }
            if (dc < 0)
                return Result(emptyList(), 0, "Geburtsdatum-Spalte nicht erkannt (erwartet: Nachname;Vorname;Geburtsdatum)")
            // Textspalten links davon als Nach- bzw. Vorname übernehmen
            for (c in 0 until dc) {
                val textCount = sample.count { r ->
                    c < r.size && r[c].trim().isNotEmpty() && r[c].toLongOrNull() == null
                }
                if (textCount * 10 >= sample.size * 7) {
                    // The first text column left of the date column becomes nameCol and the second
                    // vorCol, unless the header already set them.
                    when { nameCol < 0 -> nameCol = c; vorCol < 0 -> vorCol = c }
                }
            }
            if (nameCol < 0) return Result(emptyList(), 0, "Namensspalte nicht erkannt")
            dateCol = dc
        }
        val items = mutableListOf<Colleague>()
        var skipped = 0
        for (r in dataRows) {
            // An empty date cell still keeps the row, with a null date; only a non-empty date that
            // cannot be parsed rejects it.
            val dt = cell(r, dateCol).let { if (it.isEmpty()) null else parseDate(it) }
            if (cell(r, dateCol).isNotEmpty() && dt == null) { skipped++; continue }
            val n = cell(r, nameCol)
            val v = cell(r, vorCol)
            // Rows with no name in either column are counted as skipped.
            if (n.isEmpty() && v.isEmpty()) { skipped++; continue }
            items.add(Colleague(n, v, dt))
        }
        // The error Result still carries the skipped count, so callers can tell rejected rows from
        // an empty file.
        if (items.isEmpty()) return Result(emptyList(), skipped, "Keine Geburtstage erkannt")
        return Result(items, skipped)
    }

    /**
     * A column index of -1, meaning no such column, always yields "".
     */
    private fun cell(row: List<String>, i: Int): String =
        if (i in row.indices) row[i].trim() else ""

    /**
     * Kalendertitel bereinigen.
     *
     * Entfernt werden:
     *  - " hat Geburtstag" / " (Geburtstag)" / " (Birthday)" / "'s Birthday" am Ende
     *  - "Geburtstag von " / "Geburtstag: " / "Birthday of " am Anfang
     *
     * Beispiel: "Muster's Birthday" → "Muster"
     */
    private fun cleanTitle(raw: String): String? {
        // Matching is done on a lowercase copy while cutting from the original, so the name keeps
        // its case: "Geburtstag von Anna Muster" → "Anna Muster".
        var t = raw.trim()
        if (t.isEmpty()) return null
        var lc = t.lowercase()
        for (suffix in listOf(" hat geburtstag", " (geburtstag)", " (birthday)", "'s birthday")) {
            // At most one suffix and then one prefix are removed; lc is refreshed so the prefix
            // check sees the shortened text.
            if (lc.endsWith(suffix)) { t = t.dropLast(suffix.length).trim(); lc = t.lowercase(); break }
        }
        for (prefix in listOf("geburtstag von ", "geburtstag: ", "birthday of ")) {
            if (lc.startsWith(prefix)) { t = t.drop(prefix.length).trim(); break }
        }
        // A title made only of the phrase, e.g. "Geburtstag: ", gives null and the entry is
        // dropped.
        return if (t.isEmpty()) null else t
    }

    /** Datum robust lesen (deutsche oder ISO-Notation, inkl. Excel-Seriennummer). */
    private fun parseDate(raw: String): LocalDate? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // dd.MM.yyyy
        if (s.contains('.')) {
            val parts = s.split('.')
            // A four-digit year is required: "1.2.1990" → 1990-02-01, while "1.2.90" falls through
            // all checks and returns null.
            if (parts.size == 3 && parts[2].length == 4) {
                return try { LocalDate.of(parts[2].toInt(), parts[1].toInt(), parts[0].toInt()) }
                catch (_: Exception) { null }
            }
        }
        // yyyy-MM-dd (ISO 8601)
        Regex("""^(\d{4})-(\d{1,2})-(\d{1,2})""").find(s)?.let {
            return try { LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()) }
            catch (_: Exception) { null }
        }
        // Excel-Seriennummer (Tage seit 1899-12-30)
        s.toLongOrNull()?.let { serial ->
            if (serial in 1..80000) return LocalDate.of(1899, 12, 30).plusDays(serial)
        }
        return null
    }

    /** ICS-Datum lesen (YYYYMMDD oder 20200131T000000Z). */
    private fun parseIcsDate(raw: String?): LocalDate? {
        if (raw == null) return null
        val s = raw.trim()
        // Only the first 8 characters are read, so date-times like "20200131T000000Z" give
        // 2020-01-31 and the time part is ignored.
        if (s.length < 8) return null
        val head = s.take(8)
        if (!head.all { it.isDigit() }) return null
        return try { LocalDate.of(head.substring(0, 4).toInt(), head.substring(4, 6).toInt(), head.substring(6, 8).toInt()) }
        catch (_: Exception) { null }
    }

    /** ICS-Escaping entpacken: "\n"/"\N" (literal) → " ", "\," → ",", "\;" → ";" */
    private fun unescapeIcs(raw: String): String =
        raw.replace("\\n", " ").replace("\\N", " ").replace("\\,", ",").replace("\\;", ";")

    /** ICS-Zeilenfortsetzung: Zeilen, die mit Leerzeichen oder Tab beginnen, gehören zur vorigen. */
    private fun unfold(block: String): List<String> {
        val out = mutableListOf<String>()
        for (line in block.split("\r\n", "\n", "\r")) {
            if (line.startsWith(" ") || line.startsWith("\t")) {
                // One leading space or tab is removed and the rest is appended to the previous
                // line. A continuation before any line is dropped, and so are blank lines.
                if (out.isNotEmpty()) out[out.lastIndex] = out.last() + line.substring(1)
            } else if (line.isNotBlank()) out.add(line)
        }
        return out
    }

    private fun readText(input: InputStream): String {
        // At most 8 MiB is read into memory; the stream is closed by use.
        val bytes = ByteArray(8 * 1024 * 1024)
        var n = 0
        input.use {
            while (n < bytes.size) {
                val read = it.read(bytes, n, bytes.size - n)
                if (read < 0) break
                n += read
            }
        }
        var from = 0
        // A leading UTF-8 byte order mark is dropped so it cannot stick to the first header cell.
        if (n >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) from = 3
        return String(bytes, from, n - from, Charsets.UTF_8)
    }

    private fun guessSeparator(lines: List<String>): Char? {
        for (line in lines) {
            if (line.isBlank()) continue
            var best: Char? = null
            var bestCount = 0
            for (c in charArrayOf(';', ',', '\t')) {
                val count = line.count { it == c }
                // The strict comparison breaks ties in list order: "a;b,c" picks ';'.
                if (count > bestCount) { bestCount = count; best = c }
            }
            if (best != null) return best
        }
        return null
    }

    private fun splitCsvLine(line: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quoted = false
        for (ch in line) {
            when {
                // Quote characters only toggle quoted mode and are not kept, so "Muster;
                // Anna";1.2.1990 splits into two fields.
                ch == '"' -> quoted = !quoted
                ch == sep && !quoted -> { out.add(cur.toString().trim()); cur.setLength(0) }
                else -> cur.append(ch)
            }
        }
        // The last field is always added, so a trailing separator produces a final empty field.
        out.add(cur.toString().trim())
        return out
    }

    private fun colIndexOf(c: Node): Int {
        val ref = c.attributes?.getNamedItem("r")?.nodeValue ?: return -1
        // z.B. "B12" -> Spaltenbuchstabe "B" -> 1
        val letters = StringBuilder()
        for (i in ref.indices) {
            val ch = ref[i]
            // Letters stop at the first digit: "AB12" → "AB" → 1·26 + 2 = 28 → index 27.
            if (ch.isDigit()) break
            letters.append(ch)
        }
        if (letters.isEmpty()) return -1
        var idx = 0
        for (ch in letters) {
            val u = ch.uppercaseChar()
            if (u !in 'A'..'Z') return -1
            idx = idx * 26 + (u - 'A' + 1)
            // Excel kennt höchstens 16384 Spalten (A..XFD)
            if (idx > MAX_XLSX_COLUMNS) return -1
        }
        return idx - 1
    }

    private fun cellValue(c: Node, shared: List<String>): String {
        // A missing "t" attribute leaves a plain value, such as a number that parseDate later
        // reads as an Excel serial.
        val t = c.attributes?.getNamedItem("t")?.nodeValue ?: ""
        var cc = c.firstChild
        while (cc != null) {
            if (cc.nodeType == Node.ELEMENT_NODE) when (cc.nodeName) {
                "v" -> {
                    val v = cc.textContent
                    if (t == "s") {
                        val i = v.trim().toIntOrNull() ?: return ""
                        // An index that is out of range or not a number gives "" rather than an
                        // exception.
                        return if (i in shared.indices) shared[i] else ""
                    }
                    return v
                }
                "is" -> {
                    val sb = StringBuilder()
                    collectText(cc, sb)
                    return sb.toString()
                }
            }
            cc = cc.nextSibling
        }
        return ""
    }

    private fun collectText(node: Node, sb: StringBuilder) {
        // Appends text nodes depth-first in document order, so rich-text runs within one <si> or
        // <is> are joined without separators.
        if (node.nodeType == Node.TEXT_NODE) sb.append(node.nodeValue)
        val children = node.childNodes
        for (i in 0 until children.length) collectText(children.item(i), sb)
    }

    /** XML-Parser ohne DOCTYPE-Verarbeitung (keine externen Entities). */
    private fun newDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        // If the parser does not support the feature, the exception is swallowed and a builder
        // without it is returned.
        try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) } catch (_: Exception) { }
        return factory.newDocumentBuilder()
    }
}
