package de.zalvolio.geburtstage

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.view.ViewGroup
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import de.zalvolio.geburtstage.stubs.CalendarProviderStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** An XLSX archive of the given parts, as Excel zips them. */
fun xlsx(vararg parts: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        parts.forEach { (name, xml) -> zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()); zip.closeEntry() }
    }
}.toByteArray()

fun sheet(rows: String) = "<worksheet><sheetData>$rows</sheetData></worksheet>"

@RunWith(RobolectricTestRunner::class)
class ImportTest {

    private val anna = Colleague("Muster", "Anna", LocalDate.of(1990, 2, 1))

    private fun MainActivity.chooseImport(entry: Int) {
        click(R.id.btnImport)
        shadowOf(dialog()).clickOnItem(entry)
        idle()
    }

    /** Picks the file under the entry's request code and waits for the import's toast. */
    private fun MainActivity.importFile(entry: Int, content: ByteArray): String? {
        chooseImport(entry)
        val file = File.createTempFile("import", ".dat").apply { writeBytes(content) }
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(200 + entry, request.requestCode)
        val before = ShadowToast.shownToastCount()
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return awaitToast(before)
    }

    private fun MainActivity.importTwice(entry: Int, content: String, toast: String, vararg expected: Colleague) {
        assertEquals(toast, importFile(entry, content.toByteArray()))
        assertTrue(rows().containsAll(expected.toList()))
        val count = rows().size
        importFile(entry, content.toByteArray())
        assertEquals(count, rows().size)
    }

    @Test
    fun calendarImportAsksForPermissionAndTakesYearlyAllDayEventsOfVisibleCalendars() {
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        val cr = app.contentResolver
        cr.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply { put("_id", 1); put("visible", 1) })
        cr.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply { put("_id", 2); put("visible", 0) })
        fun event(title: String, rrule: String = "FREQ=YEARLY", allDay: Int = 1, deleted: Int = 0, calendar: Int = 1, birth: LocalDate = anna.birth!!) =
            cr.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put("title", title); put("dtstart", birth.toEpochDay() * 86400000L); put("rrule", rrule)
                put("allDay", allDay); put("deleted", deleted); put("calendar_id", calendar)
            })
        event("Geburtstag von Anna Muster")
        event("Ben's Birthday")
        event("Carla hat Geburtstag", birth = LocalDate.of(1965, 7, 8))
        event("Wochenrunde", rrule = "FREQ=WEEKLY")
        event("Termin", allDay = 0)
        event("Gelöscht", deleted = 1)
        event("Versteckt", calendar = 2)

        val a = startMain().get()
        a.chooseImport(0)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(102, asked.requestCode)
        a.onRequestPermissionsResult(102, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Ohne Kalender-Berechtigung kann Google Kalender nicht gelesen werden", toast())

        shadowOf(a.application).grantPermissions(Manifest.permission.READ_CALENDAR)
        val before = ShadowToast.shownToastCount()
        a.onRequestPermissionsResult(102, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("3 importiert", awaitToast(before))
        val imported = Colleagues.imported(app)
        assertEquals(listOf(Colleague("Anna Muster", "", anna.birth), Colleague("Ben", "", anna.birth), Colleague("Carla", "", LocalDate.of(1965, 7, 8))),
            imported.sortedBy { it.name })
        assertTrue(a.rows().containsAll(imported))
    }

    @Test
    fun csvWithHeaderAndTsvWithoutImportOnceEach() {
        val a = startMain().get()
        a.importTwice(1, "Nachname;Vorname;Geburtsdatum\nMuster;Anna;01.02.1990\nOhne;Datum;\nKaputt;Kai;99.99.1999\n",
            "2 importiert, 1 übersprungen", anna, Colleague("Ohne", "Datum", null))
        a.importTwice(1, "Tab\tTina\t1991-03-04\r\nSpalt\tSven\t1.5.1980\r\n",
            "2 importiert", Colleague("Tab", "Tina", LocalDate.of(1991, 3, 4)), Colleague("Spalt", "Sven", LocalDate.of(1980, 5, 1)))
    }

    @Test
    fun xlsxWithSharedStringsImportsOnce() {
        val a = startMain().get()
        val file = xlsx(
            "xl/worksheets/sheet1.xml" to sheet(
                """<row><c r="A1" t="s"><v>0</v></c><c r="B1" t="s"><v>1</v></c><c r="C1" t="s"><v>2</v></c></row>""" +
                    """<row><c r="A2" t="s"><v>3</v></c><c r="B2" t="s"><v>4</v></c><c r="C2"><v>32905</v></c></row>"""
            ),
            "xl/sharedStrings.xml" to "<sst><si><t>Nachname</t></si><si><t>Vorname</t></si><si><t>Geburtsdatum</t></si>" +
                "<si><r><t>Mus</t></r><r><t>ter</t></r></si><si><t>Anna</t></si></sst>"
        )
        assertEquals("1 importiert", a.importFile(2, file))
        assertTrue(anna in a.rows())
        assertEquals("0 importiert, 1 übersprungen", a.importFile(2, file))
    }

    @Test
    fun icsFileTakesFoldedYearlyEventsAndSkipsOthers() {
        val ics = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Geburtstag von Anna Mus\r\n ter\r\nDTSTART;VALUE=DATE:19900201\r\n" +
            "RRULE:FREQ=YEARLY\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\nSUMMARY:Wochenrunde\r\nDTSTART:20200101T090000Z\r\n" +
            "RRULE:FREQ=WEEKLY\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        startMain().get().importTwice(3, ics, "1 importiert, 1 übersprungen", Colleague("Anna Muster", "", anna.birth))
    }

    @Test
    fun icsUrlRefusesAnEmptyFieldAndImportsFromAServer() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "BEGIN:VEVENT\nSUMMARY:Netz (Geburtstag)\nDTSTART:19800501\nEND:VEVENT\n".toByteArray()
            if (ex.requestURI.path == "/kalender.ics") {
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            } else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        try {
            val a = startMain().get()
            fun enter(url: String): String? {
                a.chooseImport(4)
                val d = dialog()
                (d.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as EditText).setText(url)
                val before = ShadowToast.shownToastCount()
                d.press(AlertDialog.BUTTON_POSITIVE)
                return awaitToast(before)
            }
            assertEquals("Bitte eine URL eingeben", enter(" "))
            assertTrue(dialog().isShowing)
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals("1 importiert", enter("$base/kalender.ics"))
            assertTrue(Colleague("Netz", "", LocalDate.of(1980, 5, 1)) in a.rows())
            assertEquals("Import fehlgeschlagen: HTTP 404", enter("$base/fehlt.ics"))
        } finally {
            server.stop(0)
        }
    }
}
