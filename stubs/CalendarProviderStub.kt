/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: calendars and events tables with the columns that BirthdayImport.fromGoogleCalendar
 * selects, over in-memory SQLite, so its given SQL runs as written.
 */
package de.zalvolio.geburtstage.stubs

class CalendarProviderStub : SqliteTableProvider(
    "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, visible INTEGER DEFAULT 1)",
    "CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, rrule TEXT, " +
        "allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, calendar_id INTEGER)"
)
