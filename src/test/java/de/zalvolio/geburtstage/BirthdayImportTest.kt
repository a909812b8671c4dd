package de.zalvolio.geburtstage

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

class BirthdayImportTest {

    private val feb1 = LocalDate.of(1990, 2, 1)

    private fun csv(text: String) = BirthdayImport.fromCsv(text.byteInputStream())

    private fun names(r: BirthdayImport.Result) = r.colleagues.map { "${it.name}/${it.firstName}" }

    @Test
    fun columnsComeFromTheHeaderOrFromTheContent() {
        assertEquals(listOf(Colleague("Muster", "", feb1)), csv("Name;Geburtstag\nMuster;1.2.1990").colleagues)
        assertEquals(listOf("Anna/"), names(csv("Vorname;Datum\nAnna;1.2.1990")))
        assertEquals(listOf("Muster/Anna"), names(csv("7;Muster;Anna;1.2.1990")))
        assertEquals(listOf("Muster/Anna"), names(csv("\uFEFFNachname;Vorname;Geburtsdatum\nMuster;Anna;1.2.1990")))
        assertEquals("Geburtsdatum-Spalte nicht erkannt (erwartet: Nachname;Vorname;Geburtsdatum)", csv("Muster;Anna\nX;Y").error)
    }

    @Test
    fun separatorIsGuessedAndQuotesKeepItInAField() {
        assertEquals(listOf("Muster,Anna/"), names(csv("Muster,Anna;1.2.1990")))
        assertEquals(listOf("Muster; Anna/"), names(csv("\"Muster; Anna\";1.2.1990")))
        assertEquals(listOf("Muster/Anna"), names(csv("Muster,Anna,1.2.1990")))
        assertEquals("Keine Daten gefunden", csv("nur Text").error)
    }

    @Test
    fun germanIsoAndExcelSerialDatesAreReadAndShortYearsSkipped() {
        val r = csv("Name;Datum\nA;1.2.1990\nB;1990-2-1\nC;32905\nD;1.2.90\nE;31.2.1990")
        assertEquals(listOf(feb1, feb1, feb1), r.colleagues.map { it.birth })
        assertEquals(2, r.skipped)
    }

    @Test
    fun xlsxReadsInlineStringsAndPlacesCellsByColumnLetters() {
        val r = BirthdayImport.fromXlsx(xlsx("xl/worksheets/sheet1.xml" to sheet(
            """<row><c r="B1" t="inlineStr"><is><t>Muster</t></is></c><c t="inlineStr"><is><t>ohne Ort</t></is></c>""" +
                """<c r="AA1"><v>32905</v></c></row>"""
        )).inputStream())
        assertEquals(listOf(Colleague("Muster", "", feb1)), r.colleagues)
        assertEquals("Kein Tabellenblatt gefunden", BirthdayImport.fromXlsx(xlsx("xl/workbook.xml" to "<workbook/>").inputStream()).error)
    }

    @Test
    fun icsUnescapesAndCleansTitlesAndSkipsUnusableEvents() {
        fun ev(summary: String, start: String = "19900201") = "BEGIN:VEVENT\nSUMMARY:$summary\nDTSTART:$start\nEND:VEVENT\n"
        val r = BirthdayImport.fromIcs((ev("Kauf\\, Kai\\; Jr.") + ev("Muster's Birthday") + ev("") +
            ev("Ohne Datum", "1990") + ev("Anna hat Geburtstag", "20200131T000000Z")).byteInputStream())
        assertEquals(listOf("Kauf, Kai; Jr.", "Muster", "Anna"), r.colleagues.map { it.name })
        assertEquals(LocalDate.of(2020, 1, 31), r.colleagues.last().birth)
        assertEquals(2, r.skipped)
    }
}
