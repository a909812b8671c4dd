/*
 * Started by the alarm that ReminderScheduler sets: shows the birthday notification and sets the
 * same reminder again for the next year, since an alarm goes off only once.
 */
package de.zalvolio.geburtstage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val c = ReminderScheduler.colleagueOf(intent)
        val today = LocalDate.now()
        val dayText = when (val d = c.daysUntil(today)) {
            0L -> "heute"
            1L -> "morgen"
            else -> "in $d Tagen"
        }
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Geburtstags-Erinnerungen", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("🎂 ${c.displayName}")
            .setContentText("Geburtstag $dayText - wird ${c.turningAge(today)}")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        nm.notify(c.key.hashCode(), n)

        ReminderScheduler.schedule(
            context, c,
            intent.getIntExtra(ReminderScheduler.EXTRA_OFFSET, 0),
            intent.getIntExtra(ReminderScheduler.EXTRA_HOUR, 9)
        )
    }

    companion object {
        const val CHANNEL = "geburtstage"
    }
}
