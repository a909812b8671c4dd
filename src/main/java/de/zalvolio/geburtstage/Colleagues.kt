/*
 * Holds the built-in colleague list and German month and weekday names. It also stores three kinds
 * of user data as JSON in separate SharedPreferences files: added colleagues, imported colleagues
 * and edits of built-in ones. Each colleague is saved as an object with name, firstName and birth,
 * where birth is an ISO date string or JSON null. The readers return an empty result when nothing
 * is stored or parsing fails, and the writers replace the stored value as a whole. effective
 * combines everything: it applies the edits to the built-in list, then appends the custom and
 * imported entries.
 */
package de.zalvolio.geburtstage

import android.content.Context
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object Colleagues {

    private fun d(y: Int, m: Int, day: Int): LocalDate = LocalDate.of(y, m, day)

    /**
     * Edits are matched against each entry's key, so changing an entry here in a way that changes
     * its key leaves edits stored under the old key unused.
     */
    val LIST: List<Colleague> = listOf(
        Colleague("Abendroth", "Nils", d(2026, 4, 2)),
        Colleague("Birkholz", "Clara", d(2023, 3, 14)),
        Colleague("Dornbusch", "Ella", d(2020, 7, 2)),
        Colleague("Falkenrath", "Greta", d(2017, 5, 30)),
        Colleague("Hagedorn", "Moritz", d(2014, 9, 9)),
        Colleague("Immenhof", "Ida", d(2011, 2, 17)),
        Colleague("Kornmann", "Jan", d(2008, 6, 25)),
        Colleague("Lautenbach", "Frieda", d(2005, 10, 8)),
        Colleague("Morgenroth", "Ben", d(2002, 12, 1)),
        Colleague("Nesselrath", "Lina", d(1999, 4, 19)),
        Colleague("Quandtke", "Erik", d(1995, 8, 5)),
        Colleague("Ruhland", "Jana", d(1991, 1, 27)),
        Colleague("Sandkamp", "Max", d(1987, 11, 11)),
        Colleague("Tiedemann", "Svenja", d(1983, 3, 3)),
        Colleague("Uhlendorf", "Henrik", d(1979, 7, 21)),
        Colleague("Vollrath", "Miriam", d(1976, 5, 16)),
        Colleague("Westerkamp", "Ralf", d(1972, 10, 26)),
        Colleague("Ziegenhagen", "Gisela", d(1968, 2, 28)),
        Colleague("Achterberg", "Horst", d(1963, 6, 7)),
        Colleague("Brockhoff", "Erna", d(1946, 8, 15))
    )

    /**
     * Indexed by monthValue - 1 because java.time months run from 1 to 12; month 5 reads index 4,
     * "Mai".
     */
    val MONTHS = arrayOf(
        "Januar", "Februar", "März", "April", "Mai", "Juni",
        "Juli", "August", "September", "Oktober", "November", "Dezember"
    )

    val MONTHS_SHORT = arrayOf(
        "Jan.", "Feb.", "März", "Apr.", "Mai", "Juni",
        "Juli", "Aug.", "Sep.", "Okt.", "Nov.", "Dez."
    )

    /**
     * Starts at Monday, so DayOfWeek.value - 1 works as the index.
     */
    val WEEKDAYS_MON = arrayOf(
        "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"
    )

    /**
     * Searches only the built-in list and returns the unedited entry; custom and imported
     * colleagues are never found here.
     */
    fun byKey(key: String): Colleague? = LIST.firstOrNull { it.key == key }

    fun custom(context: Context): List<Colleague> {
        // A missing key returns an empty list without any parsing.
        val raw = context.getSharedPreferences("geburtstage_custom", Context.MODE_PRIVATE)
            .getString("custom", null) ?: return emptyList()
        // One malformed element or date throws and discards the whole stored list, not just that
        // entry.
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // isNull is also true when "birth" is absent, so a missing date and an explicit
                // null both give a colleague without a birth date.
                Colleague(
                    name = item.getString("name"),
                    firstName = item.optString("firstName", ""),
                    birth = if (item.isNull("birth")) null else LocalDate.parse(item.getString("birth"))
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Overwrites the whole stored array with the given list, so passing an empty list clears it.
     */
    fun saveCustom(context: Context, list: List<Colleague>) {
        val prefs = context.getSharedPreferences("geburtstage_custom", Context.MODE_PRIVATE)
        val array = JSONArray()
        list.forEach { colleague ->
            array.put(
                JSONObject().apply {
                    put("name", colleague.name)
                    put("firstName", colleague.firstName)
                    // Writes JSON null instead of leaving the key out; LocalDate.toString gives
                    // the ISO form that LocalDate.parse reads back.
                    put("birth", colleague.birth?.toString() ?: JSONObject.NULL)
                }
            )
        }
        // apply writes to disk asynchronously, but it updates the in-memory preferences at once,
        // so a following custom() call sees the new list.
        prefs.edit().putString("custom", array.toString()).apply()
    }

    fun imported(context: Context): List<Colleague> {
        // Same format and failure handling as custom, but with its own preferences file and key.
        val raw = context.getSharedPreferences("geburtstags_imported", Context.MODE_PRIVATE)
            .getString("imported", null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                Colleague(
                    name = item.getString("name"),
                    firstName = item.optString("firstName", ""),
                    birth = if (item.isNull("birth")) null else LocalDate.parse(item.getString("birth"))
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Mirrors saveCustom, writing to the imported store instead.
     */
    fun saveImported(context: Context, list: List<Colleague>) {
        val prefs = context.getSharedPreferences("geburtstags_imported", Context.MODE_PRIVATE)
        val array = JSONArray()
        list.forEach { colleague ->
            array.put(
                JSONObject().apply {
                    put("name", colleague.name)
                    put("firstName", colleague.firstName)
                    put("birth", colleague.birth?.toString() ?: JSONObject.NULL)
                }
            )
        }
        prefs.edit().putString("imported", array.toString()).apply()
    }

    /**
     * Maps each original key to its replacement colleague; a single bad entry empties the whole
     * map.
     */
    fun edits(context: Context): Map<String, Colleague> {
        val raw = context.getSharedPreferences("geburtstage_edits", Context.MODE_PRIVATE)
            .getString("edits", null) ?: return emptyMap()
        return try {
            val obj = JSONObject(raw)
            obj.keys().asSequence().associate { key ->
                val item = obj.getJSONObject(key)
                key to Colleague(
                    name = item.getString("name"),
                    firstName = item.optString("firstName", ""),
                    birth = if (item.isNull("birth")) null else LocalDate.parse(item.getString("birth"))
                )
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Adds or replaces the edit under originalKey and keeps the others. If the stored JSON cannot
     * be parsed it starts from an empty object, so this write drops all earlier edits.
     */
    fun setEdit(context: Context, originalKey: String, c: Colleague) {
        val prefs = context.getSharedPreferences("geburtstage_edits", Context.MODE_PRIVATE)
        val obj = try {
            JSONObject(prefs.getString("edits", null) ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
        obj.put(originalKey, JSONObject().apply {
            put("name", c.name)
            put("firstName", c.firstName)
            put("birth", c.birth?.toString() ?: JSONObject.NULL)
        })
        prefs.edit().putString("edits", obj.toString()).apply()
    }

    // Built-in entries, replaced by their edited version if any, followed by custom and imported ones.
    fun effective(context: Context): List<Colleague> {
        // Edits are read once and looked up by each built-in entry's key, so an edit whose key
        // matches no built-in entry is ignored.
        val ed = edits(context)
        return LIST.map { base ->
            ed[base.key] ?: base
        } + custom(context) + imported(context)
    }

    /**
     * Long form: day 3, month 5 and year Y give "3. Mai Y".
     */
    fun formatDate(dt: LocalDate): String {
        return "${dt.dayOfMonth}. ${MONTHS[dt.monthValue - 1]} ${dt.year}"
    }

    /**
     * Short form without the year: day 9 of month 9 gives "9. Sep.".
     */
    fun formatDateShort(dt: LocalDate): String {
        return "${dt.dayOfMonth}. ${MONTHS_SHORT[dt.monthValue - 1]}"
    }
}
