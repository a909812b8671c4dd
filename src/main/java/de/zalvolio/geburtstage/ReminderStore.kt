/*
 * Keeps one reminder per colleague key in its own SharedPreferences file, as Colleagues keeps its
 * lists: a JSON object with the days before the birthday and the hour of the day. ColleagueAdapter
 * and MainActivity read it to draw the bells, so an entry here means "reminder on".
 */
package de.zalvolio.geburtstage

import android.content.Context
import org.json.JSONObject

object ReminderStore {

    private fun prefs(context: Context) =
        context.getSharedPreferences("geburtstage_reminders", Context.MODE_PRIVATE)

    /** (days before, hour), or null when there is no reminder or the entry can't be read. */
    fun get(context: Context, key: String): Pair<Int, Int>? {
        val raw = prefs(context).getString(key, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            obj.getInt("offsetDays") to obj.getInt("hour")
        } catch (_: Exception) {
            null
        }
    }

    fun set(context: Context, key: String, offsetDays: Int, hour: Int) {
        val obj = JSONObject().apply {
            put("offsetDays", offsetDays)
            put("hour", hour)
        }
        prefs(context).edit().putString(key, obj.toString()).apply()
    }

    fun remove(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }
}
