package de.zalvolio.geburtstage

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val prefs get() = app.getSharedPreferences("geburtstage", Context.MODE_PRIVATE)

    @Test
    fun listShowsAllColleaguesNextBirthdayFirstAndUndatedLast() {
        Colleagues.saveCustom(app, listOf(Colleague("Adler", "Udo", null)))
        val a = startMain().get()
        val today = LocalDate.now()
        val rows = a.rows()
        assertEquals(21, rows.size)
        assertEquals(Colleague("Adler", "Udo", null), rows.last())
        val dated = rows.dropLast(1)
        assertEquals(dated.map { it.daysUntil(today) }.sorted(), dated.map { it.daysUntil(today) })
        val hero = dated.first()
        assertEquals(hero.displayName, a.findViewById<TextView>(R.id.tvHeroName).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.tvHeroInfo).text.startsWith("wird ${hero.turningAge(today)} - aktuell"))
        assertTrue(a.findViewById<TextView>(R.id.tvHeroDate).text.endsWith(" - in ${hero.daysUntil(today)} Tagen"))
        assertTrue(a.findViewById<TextView>(R.id.tvStats).text.startsWith("21 Kollegen - 20 mit Geburtsdatum"))
        val first = a.row(hero)
        assertEquals("geb. ${Colleagues.formatDate(hero.birth!!)}", first.findViewById<TextView>(R.id.tvMeta).text.toString())
        assertTrue(first.findViewById<TextView>(R.id.tvDays).text.endsWith(" - wird ${hero.turningAge(today)}"))
        val undated = a.row(rows.last())
        assertEquals(0.4f, undated.findViewById<View>(R.id.tvInitials).alpha)
        assertEquals(View.GONE, undated.findViewById<View>(R.id.tvDays).visibility)
    }

    @Test
    fun tourPagesThroughAndLaterShowsItAgainWhileSkipEndsIt() {
        startMain(tourDone = false)
        val tour = dialog()
        val next = tour.findViewById<TextView>(R.id.btnTourNext)
        val flip = tour.findViewById<ViewFlipper>(R.id.flipTour)
        val pages = flip.childCount
        assertEquals(pages, tour.findViewById<LinearLayout>(R.id.dotsRow).childCount)
        assertEquals("Weiter →", next.text.toString())
        repeat(pages - 1) { next.performClick() }
        assertEquals("Los geht’s", next.text.toString())
        fling(flip, 300f, 50f)
        assertEquals(pages - 1, flip.displayedChild)
        fling(flip, 50f, 300f)
        assertEquals(pages - 2, flip.displayedChild)
        assertEquals("Weiter →", next.text.toString())

        tour.findViewById<View>(R.id.btnTourLater).performClick()
        assertFalse(tour.isShowing)
        assertFalse(prefs.getBoolean("tourDone", false))
        startMain(tourDone = false)
        val again = dialog()
        assertNotSame(tour, again)
        again.findViewById<View>(R.id.btnTourSkip).performClick()
        assertTrue(prefs.getBoolean("tourDone", false))
        startMain(tourDone = false)
        assertSame(again, dialog())
    }

    @Test
    fun searchNarrowsTheListAndShowsTheEmptyLabel() {
        val a = startMain().get()
        val search = a.findViewById<EditText>(R.id.searchInput)
        search.setText("ber")
        assertEquals(listOf("Achterberg"), a.rows().map { it.name })
        search.setText("xyz")
        assertTrue(a.rows().isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun sortChoiceSortsAndIsKeptForTheNextStart() {
        val a = startMain().get()
        a.click(R.id.btnSort)
        shadowOf(dialog()).clickOnItem(2)
        val zToA = Colleagues.LIST.map { it.displayName }.sortedDescending()
        assertEquals(zToA, a.rows().map { it.displayName })
        val b = startMain().get()
        assertEquals("🔀 Name Z–A", b.findViewById<TextView>(R.id.btnSort).text.toString())
        assertEquals(zToA, b.rows().map { it.displayName })
    }

    @Test
    fun addRefusesAnEmptyLastNameAndShowsTheNewColleague() {
        val a = startMain().get()
        a.click(R.id.btnAdd)
        val d = dialog()
        d.findViewById<EditText>(R.id.etFirstName).setText("Nora")
        d.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Bitte einen Nachnamen eingeben", toast())
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.etLastName).setText("Neumann")
        d.findViewById<View>(R.id.etBirth).performClick()
        (dialog() as DatePickerDialog).apply { updateDate(1990, 4, 3) }.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("3. Mai 1990", d.findViewById<EditText>(R.id.etBirth).text.toString())
        d.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Nora Neumann hinzugefügt", toast())
        assertTrue(Colleague("Neumann", "Nora", LocalDate.of(1990, 5, 3)) in a.rows())
    }

    @Test
    fun editsOfBuiltInAddedAndImportedColleaguesSurviveARestart() {
        val added = Colleague("Neumann", "Nora", null)
        val imported = Colleague("Import", "", LocalDate.of(1980, 1, 2))
        Colleagues.saveCustom(app, listOf(added))
        Colleagues.saveImported(app, listOf(imported))
        val a = startMain().get()
        for (c in listOf(Colleagues.LIST[0], added, imported)) {
            a.row(c).findViewById<View>(R.id.btnEdit).performClick()
            idle()
            dialog().findViewById<EditText>(R.id.etLastName).setText(c.name + "-Neu")
            dialog().press(AlertDialog.BUTTON_POSITIVE)
        }
        val names = startMain().get().rows().map { it.name }
        assertTrue(names.containsAll(listOf("Abendroth-Neu", "Neumann-Neu", "Import-Neu")))
        assertFalse(names.any { it in listOf("Abendroth", "Neumann", "Import") })
        assertEquals(22, names.size)
    }

    @Test
    fun colleagueDateRules() {
        val anna = Colleague("Muster", "Anna", LocalDate.of(1990, 2, 1))
        // today
        val birthday = LocalDate.of(2024, 2, 1)
        assertEquals(birthday, anna.nextBirthday(birthday))
        assertEquals(0L, anna.daysUntil(birthday))
        assertEquals(34, anna.turningAge(birthday))
        assertEquals("34 Jahre", anna.ageText(birthday))
        // tomorrow
        val eve = LocalDate.of(2024, 1, 31)
        assertEquals(1L, anna.daysUntil(eve))
        assertEquals(34, anna.turningAge(eve))
        assertEquals("33 Jahre", anna.ageText(eve))
        // passed this year: next year's birthday
        val after = LocalDate.of(2024, 2, 2)
        assertEquals(LocalDate.of(2025, 2, 1), anna.nextBirthday(after))
        assertEquals(365L, anna.daysUntil(after))
        assertEquals(35, anna.turningAge(after))
        assertEquals("1 Jahr", Colleague("K", "", LocalDate.of(2023, 2, 1)).ageText(after))
        // 29 February falls on 28 February in other years
        val leap = Colleague("Schalt", "Tag", LocalDate.of(2000, 2, 29))
        assertEquals(LocalDate.of(2023, 2, 28), leap.nextBirthday(LocalDate.of(2023, 2, 1)))
        assertEquals(LocalDate.of(2024, 2, 29), leap.nextBirthday(LocalDate.of(2023, 3, 1)))
        assertEquals("23 Jahre", leap.ageText(LocalDate.of(2023, 2, 28)))
    }
}
