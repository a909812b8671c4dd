/*
 * Opens the device contact whose display name matches a colleague's display name. MainActivity
 * calls it only once the contacts permission is granted.
 */
package de.zalvolio.geburtstage

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.provider.ContactsContract
import android.widget.Toast

object ContactsLookup {

    fun open(activity: Activity, colleague: Colleague) {
        val id = activity.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID),
            "${ContactsContract.Contacts.DISPLAY_NAME} = ?",
            arrayOf(colleague.displayName),
            null
        )?.use { cur -> if (cur.moveToFirst()) cur.getLong(0) else null }
        if (id == null) {
            Toast.makeText(activity, "Kein Kontakt „${colleague.displayName}“ gefunden", Toast.LENGTH_SHORT).show()
            return
        }
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id))
        )
    }
}
