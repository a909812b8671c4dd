/*
 * Checks the reminder feature through the running MainActivity under Robolectric. Each test first
 * seeds colleagues, then taps a bell and answers its dialog. It then checks three things together:
 * the pair kept by ReminderStore under the colleague's key, the alarms held by the shadow
 * AlarmManager, and the bell symbol or alpha on the row.
 */
package de.zalvolio.geburtstage

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    /**
     * A getter, so each use fetches the shadow of the current application's AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Someone whose birthday is in ten days, so the alarm's day is in the future at any hour. */
    private val tenDays = Colleague("Zehner", "Zoe", LocalDate.now().plusDays(10).minusYears(30))

    /**
     * Binds a fresh row for the colleague, taps its bell, then idles the looper so the reminder
     * dialog is shown before the caller reads it.
     */
    private fun MainActivity.openBell(c: Colleague) {
        row(c).findViewById<TextView>(R.id.tvBell).performClick()
        idle()
    }

    @Test
    fun bellSavesAlarmAtNineTheDayBeforeNotifiesAndDeleteCancels() {
        Colleagues.saveCustom(app, listOf(tenDays))
        val a = startMain().get()
        a.openBell(tenDays)
        // Spinner position 1 is stored as (1, 9); the alarm assertion below reads this as one day
        // before, at 09:00.
        dialog().findViewById<Spinner>(R.id.spinner).setSelection(1)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(1 to 9, ReminderStore.get(app, tenDays.key))
        val alarm = alarms.scheduledAlarms.single()
        // Worked example: the birthday is today+10, so the alarm falls on today+9 at 09:00 local
        // time, turned into epoch milliseconds.
        val nineOClock = LocalDate.now().plusDays(9).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(nineOClock, alarm.triggerAtTime)
        assertEquals("🔔", a.row(tenDays).findViewById<TextView>(R.id.tvBell).text.toString())

        alarms.fireAlarm(alarm)
        idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("🎂 Zoe Zehner", shadowOf(n).contentTitle.toString())
        // The birth date is today+10 minus 30 years, so the text reads 10 days and turning 30.
        assertEquals("Geburtstag in 10 Tagen - wird 30", shadowOf(n).contentText.toString())

        a.openBell(tenDays)
        // Reopening the dialog preselects the stored spinner position.
        assertEquals(1, dialog().findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertNull(ReminderStore.get(app, tenDays.key))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // With no reminder, the bell is dimmed to half alpha.
        assertEquals(0.5f, a.row(tenDays).findViewById<TextView>(R.id.tvBell).alpha)
    }

    @Test
    fun allBellSavesAndDeletesForEveryoneAndNeedsSomeoneDated() {
        val a = startMain().get()
        val bell = a.findViewById<TextView>(R.id.btnAllBell)
        a.click(R.id.btnAllBell)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // With no spinner change, every colleague gets the default pair (0, 9), one alarm each.
        assertEquals("Erinnerungen für 20 Kollegen aktiviert", toast())
        assertTrue(Colleagues.LIST.all { ReminderStore.get(app, it.key) == (0 to 9) })
        assertEquals(20, alarms.scheduledAlarms.size)
        assertEquals("🔔", bell.text.toString())
        a.click(R.id.btnAllBell)
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(Colleagues.LIST.all { ReminderStore.get(app, it.key) == null })
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("🔕", bell.text.toString())

        // With every birth date removed, a new activity is started. The dialog captured before it
        // must still be the latest one, so no dialog opened; only the toast was shown.
        Colleagues.LIST.forEach { Colleagues.setEdit(app, it.key, it.copy(birth = null)) }
        val shown = dialog()
        startMain().get().click(R.id.btnAllBell)
        assertEquals("Keine Kollegen mit Geburtsdatum", toast())
        assertEquals(shown, dialog())
    }

    @Test
    fun renamingMovesTheReminderToTheNewKeyAndCancelsTheOldAlarm() {
        Colleagues.saveCustom(app, listOf(tenDays))
        val a = startMain().get()
        a.openBell(tenDays)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        a.row(tenDays).findViewById<TextView>(R.id.btnEdit).performClick()
        idle()
        dialog().findViewById<EditText>(R.id.etLastName).setText("Neuname")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val renamed = tenDays.copy(name = "Neuname")
        assertNull(ReminderStore.get(app, tenDays.key))
        assertEquals(0 to 9, ReminderStore.get(app, renamed.key))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals("Neuname", shadowOf(alarm.operation).savedIntent.getStringExtra(ReminderScheduler.EXTRA_NAME))
    }
}
