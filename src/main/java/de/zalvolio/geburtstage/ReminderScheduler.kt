/*
 * Sets and cancels the alarm of one colleague's reminder. Each key gets its own PendingIntent,
 * told apart by a data URI made from the key, so cancel removes exactly that alarm. The alarm is
 * inexact (no exact-alarm permission needed) and starts ReminderReceiver, which carries the
 * colleague in its extras because added and imported colleagues can't be found by key.
 */
package de.zalvolio.geburtstage

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

object ReminderScheduler {

    const val EXTRA_NAME = "name"
    const val EXTRA_FIRST_NAME = "firstName"
    const val EXTRA_BIRTH = "birth"
    const val EXTRA_OFFSET = "offsetDays"
    const val EXTRA_HOUR = "hour"

    private fun pendingIntent(context: Context, key: String, extras: Intent.() -> Unit = {}): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setData(Uri.fromParts("geburtstag", key, null))
            .apply(extras)
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Alarm at hour:00 on the next birthday less offsetDays; once that moment has passed, a year later. */
    fun schedule(context: Context, colleague: Colleague, offsetDays: Int, hour: Int) {
        val now = LocalDateTime.now()
        fun alarmFor(birthday: LocalDate) = birthday.minusDays(offsetDays.toLong()).atTime(hour, 0)
        val birthday = colleague.nextBirthday(now.toLocalDate())
        var at = alarmFor(birthday)
        if (!at.isAfter(now)) at = alarmFor(colleague.nextBirthday(birthday.plusDays(1)))
        val millis = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val pi = pendingIntent(context, colleague.key) {
            putExtra(EXTRA_NAME, colleague.name)
            putExtra(EXTRA_FIRST_NAME, colleague.firstName)
            putExtra(EXTRA_BIRTH, colleague.birth.toString())
            putExtra(EXTRA_OFFSET, offsetDays)
            putExtra(EXTRA_HOUR, hour)
        }
        context.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
    }

    fun cancel(context: Context, key: String) {
        val pi = pendingIntent(context, key)
        context.getSystemService(AlarmManager::class.java).cancel(pi)
        pi.cancel()
    }

    /** The colleague that schedule put into the alarm's intent. */
    fun colleagueOf(intent: Intent): Colleague = Colleague(
        intent.getStringExtra(EXTRA_NAME) ?: "",
        intent.getStringExtra(EXTRA_FIRST_NAME) ?: "",
        LocalDate.parse(intent.getStringExtra(EXTRA_BIRTH))
    )
}
