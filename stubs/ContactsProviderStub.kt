/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: one contacts table with the columns ContactsLookup reads, over in-memory SQLite.
 */
package de.zalvolio.geburtstage.stubs

class ContactsProviderStub : SqliteTableProvider(
    "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)"
)
