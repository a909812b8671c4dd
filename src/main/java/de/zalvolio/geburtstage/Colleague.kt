/*
 * One colleague: last name, first name and an optional birth date. key identifies the entry for
 * edits, reminders and the import's duplicate check; the date helpers count from a given day so
 * that callers pass LocalDate.now() once per refresh.
 */
package de.zalvolio.geburtstage

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class Colleague(val name: String, val firstName: String, val birth: LocalDate?) {

    /** "Muster|Anna|1990-02-01"; a missing date leaves the last part empty. */
    val key: String get() = "$name|$firstName|${birth ?: ""}"

    /** Same form as MainActivity's toast: just the name when the first name is blank. */
    val displayName: String get() = if (firstName.isBlank()) name else "$firstName $name"

    val initials: String get() = "${firstName.take(1)}${name.take(1)}".uppercase()

    /**
     * The birthday on or after today. withYear turns 29 February into 28 February in other years,
     * so leap-day colleagues are reminded then.
     */
    fun nextBirthday(today: LocalDate): LocalDate {
        val thisYear = birth!!.withYear(today.year)
        return if (thisYear.isBefore(today)) birth.withYear(today.year + 1) else thisYear
    }

    fun daysUntil(today: LocalDate): Long = ChronoUnit.DAYS.between(today, nextBirthday(today))

    /** Age on the next birthday, which is today's age when the birthday is today. */
    fun turningAge(today: LocalDate): Int = nextBirthday(today).year - birth!!.year

    /** Age today, counted like nextBirthday so a leap-day colleague is a year older on 28 February. */
    fun age(today: LocalDate): Int = turningAge(today) - if (daysUntil(today) == 0L) 0 else 1

    fun ageText(today: LocalDate): String {
        val age = age(today)
        return if (age == 1) "1 Jahr" else "$age Jahre"
    }
}
