package de.zalvolio.geburtstage

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.widget.TextView
import de.zalvolio.geburtstage.stubs.ContactsProviderStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ExportContactsTest {

    private fun MainActivity.exportTo(uri: Uri) {
        click(R.id.btnExport)
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun exportWritesAnXlsxThatTheImportReadsBack() {
        Colleagues.saveCustom(app, listOf(Colleague("Ohne & Datum", "<Uli>", null), Colleague("Neu", "", LocalDate.of(2000, 2, 29))))
        val a = startMain().get()
        val file = File(Files.createTempDirectory("export").toFile(), "liste.xlsx")
        a.exportTo(Uri.fromFile(file))
        assertEquals("Excel exportiert", toast())
        val back = BirthdayImport.fromXlsx(file.inputStream())
        assertNull(back.error)
        assertEquals(Colleagues.effective(app), back.colleagues)

        a.exportTo(Uri.fromFile(File(file, "kein/ordner.xlsx")))
        assertEquals("Export fehlgeschlagen", toast())
    }

    @Test
    fun tappingANameOpensTheMatchingContactOrSaysWhy() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        val values = ContentValues().apply { put(ContactsContract.Contacts.DISPLAY_NAME, "Nils Abendroth") }
        val contact = app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, values)
        val a = startMain().get()
        fun tapName(c: Colleague) { a.row(c).findViewById<TextView>(R.id.tvName).performClick(); idle() }

        // refused permission
        tapName(Colleagues.LIST[0])
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(101, asked.requestCode)
        a.onRequestPermissionsResult(101, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Ohne Kontakte-Berechtigung kann der Kontakt nicht geöffnet werden", toast())
        shadowOf(a).clearNextStartedActivities()

        shadowOf(a.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        tapName(Colleagues.LIST[0])
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContentUris.parseId(contact!!)), opened.data)

        tapName(Colleagues.LIST[1])
        assertEquals("Kein Kontakt „Clara Birkholz“ gefunden", toast())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
