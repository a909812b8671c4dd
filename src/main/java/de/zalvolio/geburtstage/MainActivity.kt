/*
 * Runs the main screen of the birthday list. It shows a card for the colleague whose birthday
 * comes next, a list you can search and sort, and a statistics page reached by swiping sideways in
 * a ViewFlipper. The fields sortMode and searchQuery feed applyFilterAndSort. After any change to
 * the data, refreshAll redraws the whole screen; after a reminder change, refreshBells redraws
 * only the bell icons. Request codes link each asynchronous callback back to its action: 101
 * contacts, 102 calendar, 200 export, 201–203 file imports. Imports run on a worker thread, and
 * their results are merged on the UI thread.
 */
package de.zalvolio.geburtstage

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import java.time.LocalDate

/**
 * Extends the plain framework Activity, so it uses AlertDialog, requestPermissions and the
 * startActivityForResult/onActivityResult pair instead of newer result APIs.
 */
class MainActivity : Activity() {

    /**
     * Created in onCreate before the search listener and refreshAll, because applyFilterAndSort
     * writes into it.
     */
    private lateinit var adapter: ColleagueAdapter
    /**
     * The colleague currently shown in the top card, kept so refreshBells can repaint its bell
     * without recomputing the order.
     */
    private var heroColleague: Colleague? = null
    /**
     * Indexes both sortLabels and the branches in applyFilterAndSort, and is persisted under
     * "sortMode" in the "geburtstage" preferences.
     */
    private var sortMode = 0 // 0=nächster, 1=A-Z, 2=Z-A, 3=älteste, 4=jüngste
    /**
     * Trimmed search text; an empty string means no filtering.
     */
    private var searchQuery = ""
    private lateinit var tvEmpty: TextView
    private lateinit var btnSort: TextView
    private lateinit var btnAllBell: TextView
    /**
     * Position i must describe sortMode i, because the sort dialog writes the chosen position
     * straight into sortMode.
     */
    private val sortLabels = arrayOf("Nächster Geburtstag", "Name A–Z", "Name Z–A", "Älteste zuerst", "Jüngste zuerst")

    private lateinit var flipper: ViewFlipper
    private lateinit var heatmapView: BirthdayHeatmapView
    private lateinit var pyramidView: AgePyramidView
    private lateinit var gesture: GestureDetector
    /**
     * Colleague waiting for the contacts permission answer; it is cleared in
     * onRequestPermissionsResult whether or not the permission was granted.
     */
    private var pendingContact: Colleague? = null

    /**
     * Parallel to reminderOffsets: spinner position i stores reminderOffsets[i], e.g. "3 Tage
     * vorher" at position 2 saves offset 3.
     */
    private val reminderOptions = arrayOf("Am Geburtstag", "1 Tag vorher", "3 Tage vorher", "1 Woche vorher")
    private val reminderOffsets = intArrayOf(0, 1, 3, 7)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applyEdgeToEdgePadding()

        // Must be read before updateSortButton further down so the button shows the saved mode on
        // first display.
        sortMode = getSharedPreferences("geburtstage", MODE_PRIVATE).getInt("sortMode", 0)
        adapter = ColleagueAdapter(this,
            onBellClick = { showReminderDialog(it) },
            onNameClick = { openContactFor(it) },
            onEditClick = { showColleagueDialog(it) },
        )
        val list = findViewById<ListView>(R.id.list)
        list.adapter = adapter
        // Every text change re-filters the full list, with no delay or batching.
        findViewById<EditText>(R.id.searchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString()?.trim() ?: ""
                applyFilterAndSort()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        btnSort = findViewById(R.id.btnSort)
        btnSort.setOnClickListener { showSortDialog() }
        updateSortButton()
        btnAllBell = findViewById(R.id.btnAllBell)
        btnAllBell.setOnClickListener { showAllReminderDialog() }
        tvEmpty = findViewById(R.id.tvEmpty)

        findViewById<TextView>(R.id.btnAdd).setOnClickListener { showColleagueDialog(null) }
        findViewById<TextView>(R.id.btnExport).setOnClickListener { exportExcel() }
        findViewById<TextView>(R.id.btnImport).setOnClickListener { showImportDialog() }

        flipper = findViewById(R.id.flipper)
        heatmapView = findViewById(R.id.heatmapView)
        pyramidView = findViewById(R.id.pyramidView)
        // A fling counts as a page swipe only if it moves more than 120 px sideways and more than
        // twice as far sideways as vertically. For example, dx = -200 and dy = 50 passes both
        // tests and, being leftward, opens the statistics page. A null start event gives dx = 0
        // and is ignored.
        gesture = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                val dx = e2.x - (e1?.x ?: e2.x)
                val dy = e2.y - (e1?.y ?: e2.y)
                if (kotlin.math.abs(dx) > 120 && kotlin.math.abs(dx) > 2 * kotlin.math.abs(dy)) {
                    if (dx < 0) showPage(1) else showPage(0)
                }
                // Returning false leaves the fling unconsumed.
                return false
            }
        })
        // Passes events to the detector but returns false, so the list still scrolls and handles
        // taps normally.
        val swipe = View.OnTouchListener { _, ev -> gesture.onTouchEvent(ev); false }
        list.setOnTouchListener(swipe)
        findViewById<View>(R.id.pageStats).setOnTouchListener(swipe)

        // Runs after every view field is assigned, because refreshAll touches tvEmpty, btnAllBell
        // and both chart views.
        refreshAll()

        // Einführungstour, nur einmal anzeigen
        val prefs = getSharedPreferences("geburtstage", MODE_PRIVATE)
        if (!prefs.getBoolean("tourDone", false)) showTour()
    }

    private fun showPage(page: Int) {
        // Compares the target page with the current one to pick the slide direction; returning
        // when they are equal avoids replaying an animation.
        val cur = flipper.displayedChild
        if (page == cur) return
        if (page > cur) {
            flipper.setInAnimation(this, R.anim.slide_in_right)
            flipper.setOutAnimation(this, R.anim.slide_out_left)
        } else {
            flipper.setInAnimation(this, android.R.anim.slide_in_left)
            flipper.setOutAnimation(this, android.R.anim.slide_out_right)
        }
        flipper.displayedChild = page
        // Adding colleagues is offered only on the list page.
        findViewById<TextView>(R.id.btnAdd).visibility = if (page == 0) View.VISIBLE else View.GONE
    }

    private fun applyEdgeToEdgePadding() {
        // 16 dp converted to pixels; e.g. at density 2.75 this gives 44 px, so a 66 px status bar
        // yields 110 px top padding.
        val base = (16 * resources.displayMetrics.density).toInt()
        val root = findViewById<View>(R.id.rootLayout)
        // Padding is recomputed on every inset dispatch; the listener returns the insets
        // unchanged.
        root.setOnApplyWindowInsetsListener { v, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30 and later combine system bars with the display cutout; older versions use
                // the deprecated system window insets.
                val i = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                v.setPadding(i.left + base, i.top + base, i.right + base, i.bottom + base)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(
                    insets.systemWindowInsetLeft + base,
                    insets.systemWindowInsetTop + base,
                    insets.systemWindowInsetRight + base,
                    insets.systemWindowInsetBottom + base,
                )
            }
            insets
        }
    }

    /**
     * Every list on this screen comes from this call; nothing is cached in the activity, so each
     * refresh sees the current stored data.
     */
    private fun allColleagues(): List<Colleague> = Colleagues.effective(this)

    private fun refreshAll() {
        // Colleagues without a birth date count toward the total but are left out of the hero card
        // and both charts.
        val today = LocalDate.now()
        val all = allColleagues()
        val people = all.filter { it.birth != null }
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes a
        // Monday-first array.
        findViewById<TextView>(R.id.tvToday).text =
            "${Colleagues.WEEKDAYS_MON[today.dayOfWeek.value - 1]}, ${Colleagues.formatDate(today)}"

        // The hero is the colleague with the fewest days until their birthday, with ties broken by
        // name.
        val sorted = people.sortedWith(compareBy({ it.daysUntil(today) }, { it.name }))
        heroColleague = sorted.firstOrNull()
        heroColleague?.let { c ->
            val nb = c.nextBirthday(today)
            val d = c.daysUntil(today)
            findViewById<TextView>(R.id.tvHeroInitials).text = c.initials
            findViewById<TextView>(R.id.tvHeroName).text = c.displayName
            // The suffix depends on the day count: 0 gives " - heute!", 1 gives " - morgen", and
            // e.g. 12 gives " - in 12 Tagen".
            findViewById<TextView>(R.id.tvHeroDate).text =
                "${Colleagues.WEEKDAYS_MON[nb.dayOfWeek.value - 1]}, ${Colleagues.formatDate(nb)}" +
                 when (d) { 0L -> " - heute!"; 1L -> " - morgen"; else -> " - in $d Tagen" }
            findViewById<TextView>(R.id.tvHeroInfo).text = "wird ${c.turningAge(today)} - aktuell ${c.ageText(today)}"
            val btn = findViewById<TextView>(R.id.btnHeroBell)
            updateBellLook(btn, c)
            // The listeners are set again on every refresh, so they capture the current hero
            // rather than an earlier one.
            btn.setOnClickListener { showReminderDialog(c) }
            findViewById<TextView>(R.id.tvHeroName).setOnClickListener { openContactFor(c) }
        } ?: listOf(R.id.tvHeroInitials, R.id.tvHeroName, R.id.tvHeroDate, R.id.tvHeroInfo, R.id.btnHeroBell).forEach {
            // Without a dated colleague the card is emptied, so no earlier hero stays clickable.
            findViewById<TextView>(it).apply { text = ""; setOnClickListener(null) }
        }

        val total = all.size
        findViewById<TextView>(R.id.tvStats).text =
            "$total Kollegen - ${people.size} mit Geburtsdatum - Wischen für Statistik"

        heatmapView.update(people)
        pyramidView.update(people, today)

        updateAllBellLook()
        applyFilterAndSort()
    }

    /**
     * Prefixes the label of the active mode with the shuffle symbol.
     */
    private fun updateSortButton() { btnSort.text = "🔀 ${sortLabels[sortMode]}" }

    private fun showSortDialog() {
        // Choosing an entry applies the new mode at once, saves it and closes the dialog; there is
        // no confirm button.
        AlertDialog.Builder(this)
            .setTitle("Sortierung")
            .setSingleChoiceItems(sortLabels, sortMode) { d, w ->
                sortMode = w
                getSharedPreferences("geburtstage", MODE_PRIVATE).edit().putInt("sortMode", w).apply()
                updateSortButton()
                applyFilterAndSort()
                d.dismiss()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun applyFilterAndSort() {
        val today = LocalDate.now()
        // The search first narrows the list with a case-insensitive substring match on
        // displayName, name or firstName.
        var all = allColleagues()
        if (searchQuery.isNotEmpty()) {
            val q = searchQuery.lowercase()
            all = all.filter {
                it.displayName.lowercase().contains(q) ||
                it.name.lowercase().contains(q) ||
                it.firstName.lowercase().contains(q)
            }
        }
        val withBday = all.filter { it.birth != null }
        val noBday = all.filter { it.birth == null }
        // Modes 3 and 4 compare birth dates, so the earliest date, and therefore the oldest
        // person, comes first in mode 3. Mode 0 and any other value sort by upcoming birthday,
        // then by name.
        val sortedWithBday = when (sortMode) {
            1 -> withBday.sortedBy { it.displayName.lowercase() }
            2 -> withBday.sortedByDescending { it.displayName.lowercase() }
            3 -> withBday.sortedBy { it.birth }
            4 -> withBday.sortedByDescending { it.birth }
            else -> withBday.sortedWith(compareBy({ it.daysUntil(today) }, { it.name }))
        }
        // Colleagues without a date always come last, alphabetically by displayName, whatever the
        // sort mode.
        val sorted = sortedWithBday + noBday.sortedBy { it.displayName.lowercase() }
        adapter.updateItems(sorted)
        // The empty label shows both when there are no colleagues and when the search matches
        // none.
        tvEmpty.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun updateAllBellLook() {
        val withBday = allColleagues().filter { it.birth != null }
        // The all-bell is lit only if every colleague with a date has a stored reminder; an empty
        // list keeps it off.
        val allSet = withBday.isNotEmpty() && withBday.all { ReminderStore.get(this, it.key) != null }
        btnAllBell.text = if (allSet) "🔔" else "🔕"
        btnAllBell.alpha = if (allSet) 1f else 0.5f
    }

    private fun showAllReminderDialog() {
        // The list is captured when the dialog opens; saving applies one offset to all of these
        // colleagues and overwrites their individual settings.
        val people = allColleagues().filter { it.birth != null }
        if (people.isEmpty()) { Toast.makeText(this, "Keine Kollegen mit Geburtsdatum", Toast.LENGTH_SHORT).show(); return }
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_reminder, null)
        val spinner = view.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, reminderOptions)
        spinner.setSelection(0)
        AlertDialog.Builder(this)
            .setTitle("🔔 Erinnerungen für alle")
            .setView(view)
            .setPositiveButton("Für alle speichern") { _, _ ->
                val offset = reminderOffsets[spinner.selectedItemPosition]
                for (c in people) {
                    // Stores first and then schedules; the bell icons read only the stored entry.
                    ReminderStore.set(this, c.key, offset, 9)
                    ReminderScheduler.schedule(this, c, offset, 9)
                }
                // Asked after scheduling, so the reminders stay stored even if the notification
                // permission is then refused.
                ensureNotificationPermission()
                Toast.makeText(this, "Erinnerungen für ${people.size} Kollegen aktiviert", Toast.LENGTH_SHORT).show()
                refreshBells()
            }
            .setNegativeButton("Alle löschen") { _, _ ->
                for (c in people) {
                    ReminderStore.remove(this, c.key)
                    ReminderScheduler.cancel(this, c.key)
                }
                Toast.makeText(this, "Alle Erinnerungen gelöscht", Toast.LENGTH_SHORT).show()
                refreshBells()
            }
            .setNeutralButton("Abbrechen", null)
            .show()
    }

    private fun openContactFor(c: Colleague) {
        // When the permission is missing, the colleague is remembered and the lookup continues in
        // onRequestPermissionsResult under code 101.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContactsLookup.open(this, c)
        } else {
            pendingContact = c
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 101)
        }
    }

    /**
     * Handles codes 101 (contacts) and 102 (calendar); the notification request with code 100 is
     * not acted on here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 101) {
            val c = pendingContact
            pendingContact = null
            // A grant opens the contact only if a colleague is still pending; otherwise the toast
            // is shown.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && c != null) {
                ContactsLookup.open(this, c)
            } else {
                Toast.makeText(this, "Ohne Kontakte-Berechtigung kann der Kontakt nicht geöffnet werden", Toast.LENGTH_SHORT).show()
            }
        }
        if (requestCode == 102) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After the calendar permission is granted, the import that asked for it continues
                // on its own.
                runImport { BirthdayImport.fromGoogleCalendar(this) }
            } else {
                Toast.makeText(this, "Ohne Kalender-Berechtigung kann Google Kalender nicht gelesen werden", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Dialog: neuen Kollegen anlegen ODER einen vorhandenen bearbeiten (Umbenennen, Geburtsdatum korrigieren). */
    private fun showColleagueDialog(existing: Colleague?) {
        // Handles both adding and editing; picked holds the chosen date and starts from the
        // existing colleague's date.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_add, null)
        val etFirst = view.findViewById<EditText>(R.id.etFirstName)
        val etLast = view.findViewById<EditText>(R.id.etLastName)
        val etBirth = view.findViewById<EditText>(R.id.etBirth)
        var picked: LocalDate? = existing?.birth
        if (existing != null) {
            etFirst.setText(existing.firstName)
            etLast.setText(existing.name)
            picked?.let { etBirth.setText(Colleagues.formatDate(it)) }
        }
        etBirth.setOnClickListener {
            // The picker opens on the current choice or, if there is none, on 1 January 1990.
            val start = picked ?: LocalDate.of(1990, 1, 1)
            DatePickerDialog(this, { _, y, m, d ->
                picked = try { LocalDate.of(y, m + 1, d) } catch (e: Exception) { null }
                // DatePickerDialog months start at 0, hence the m + 1 above; an invalid date
                // becomes null and clears the field.
                etBirth.setText(picked?.let { Colleagues.formatDate(it) } ?: "")
            }, start.year, start.monthValue - 1, start.dayOfMonth).show()
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (existing == null) "➕ Neuer Kollege" else "✏️ Kollege bearbeiten")
            .setView(view)
            .setPositiveButton("Speichern", null)
            .setNegativeButton("Abbrechen", null)
            .create()
        // The positive button's listener is set after show() so the dialog stays open when the
        // check fails; AlertDialog creates its buttons only on show().
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val last = etLast.text.toString().trim()
            // Only the last name is required; the first name and the date may be empty.
            if (last.isEmpty()) {
                Toast.makeText(this, "Bitte einen Nachnamen eingeben", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val first = etFirst.text.toString().trim()
            val updated = Colleague(last, first, picked)
            // New colleagues always go into the custom list; edits go through saveColleagueEdit.
            if (existing == null) {
                val cur = Colleagues.custom(this).toMutableList()
                cur.add(updated)
                Colleagues.saveCustom(this, cur)
            } else {
                saveColleagueEdit(existing, updated)
            }
            dialog.dismiss()
            refreshAll()
            Toast.makeText(this, "${if (first.isNotBlank()) "$first $last" else last}${if (existing == null) " hinzugefügt" else " gespeichert"}", Toast.LENGTH_SHORT).show()
        }
    }

    /** Wendet eine Bearbeitung an – je nachdem, in welcher Liste der Kollege lebt. */
    private fun saveColleagueEdit(orig: Colleague, newC: Colleague) {
        // Looks for the original key in the custom list, then in the imported list, and writes the
        // change to whichever list holds it.
        val cur = Colleagues.custom(this)
        val ci = cur.indexOfFirst { it.key == orig.key }
        val imp = Colleagues.imported(this)
        val ii = imp.indexOfFirst { it.key == orig.key }
        if (ci >= 0) {
            val l = cur.toMutableList(); l[ci] = newC; Colleagues.saveCustom(this, l)
        } else if (ii >= 0) {
            val l = imp.toMutableList(); l[ii] = newC; Colleagues.saveImported(this, l)
        } else {
            // Built-in-Kollege: Änderung als Override merken
            val builtinKey = Colleagues.LIST.firstOrNull { it.key == orig.key }?.key
                ?: Colleagues.edits(this).entries.firstOrNull { it.value.key == orig.key }?.key
                ?: orig.key
            Colleagues.setEdit(this, builtinKey, newC)
        }

        // Erinnerung an den neuen Schlüssel/das neue Datum anpassen
        if (newC.birth == null) {
            // A colleague without a date can have no reminder, so both the old and the new key are
            // cleared.
            for (k in listOf(orig.key, newC.key)) { ReminderStore.remove(this, k); ReminderScheduler.cancel(this, k) }
        } else {
            // A stored reminder moves to the new key when the key changes and is then rescheduled
            // for the new date with its stored values.
            val rem = ReminderStore.get(this, orig.key)
            if (rem != null) {
                if (newC.key != orig.key) {
                    ReminderStore.set(this, newC.key, rem.first, rem.second)
                    ReminderStore.remove(this, orig.key)
                    ReminderScheduler.cancel(this, orig.key)
                }
                ReminderScheduler.schedule(this, newC, rem.first, rem.second)
            } else if (newC.key != orig.key) {
                // With no stored reminder, only an old schedule under the previous key is
                // cancelled.
                ReminderScheduler.cancel(this, orig.key)
            }
        }
    }

    private fun exportExcel() {
        // Opens the system save dialog with a suggested file name; the chosen location comes back
        // under code 200.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            putExtra(Intent.EXTRA_TITLE, "Kollegenliste - Alter - Geb.datum.xlsx")
        }
        startActivityForResult(intent, 200)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 200 writes the export to the chosen URI. A cancel or a missing URI is ignored
        // without a message, both here and for imports.
        if (requestCode == 200) {
            val uri: Uri? = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                val ok = ExcelExport.export(this, allColleagues(), uri)
                Toast.makeText(this, if (ok) "Excel exportiert" else "Export fehlgeschlagen", Toast.LENGTH_SHORT).show()
            }
        }
        // Codes 201–203 come from pickFile and choose the parser: 201 CSV, 202 XLSX, anything else
        // in the range ICS.
        if (requestCode in 201..203) {
            val uri = data?.data
            if (resultCode == Activity.RESULT_OK && uri != null) {
                runImport {
                    // The stream is opened inside the import block, so it is read on the worker
                    // thread. use closes it after parsing, and a null stream becomes an error
                    // result.
                    contentResolver.openInputStream(uri)?.use { input ->
                        when (requestCode) {
                            201 -> BirthdayImport.fromCsv(input)
                            202 -> BirthdayImport.fromXlsx(input)
                            else -> BirthdayImport.fromIcs(input)
                        }
                    } ?: BirthdayImport.Result(emptyList(), 0, "Datei nicht lesbar")
                }
            }
        }
    }

    private fun updateBellLook(bell: TextView, c: Colleague) {
        // A colleague counts as having a reminder exactly when ReminderStore holds an entry for
        // their key.
        val set = ReminderStore.get(this, c.key) != null
        bell.text = if (set) "🔔" else "🔕"
        bell.alpha = if (set) 1f else 0.5f
    }

    private fun refreshBells() {
        // Repaints only the reminder state; the data and order are unchanged, so refreshAll is not
        // needed.
        adapter.notifyDataSetChanged()
        updateAllBellLook()
        heroColleague?.let { updateBellLook(findViewById(R.id.btnHeroBell), it) }
    }

    private fun showReminderDialog(c: Colleague) {
        // Colleagues without a date get no dialog at all.
        if (c.birth == null) return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_reminder, null)
        val spinner = view.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, reminderOptions)
        val existing = ReminderStore.get(this, c.key)
        // Preselects the stored offset, or position 0 if the offset is not in reminderOffsets. For
        // example, 7 selects index 3 and 5 falls back to 0.
        spinner.setSelection((existing?.first ?: 0).let { reminderOffsets.indexOf(it).let { i -> if (i < 0) 0 else i } })

        AlertDialog.Builder(this)
            .setTitle("🔔 ${c.displayName}")
            .setView(view)
            .setPositiveButton("Speichern") { _, _ ->
                val offset = reminderOffsets[spinner.selectedItemPosition]
                ReminderStore.set(this, c.key, offset, 9)
                ReminderScheduler.schedule(this, c, offset, 9)
                ensureNotificationPermission()
                Toast.makeText(this, "Erinnerung gespeichert", Toast.LENGTH_SHORT).show()
                refreshBells()
            }
            .setNegativeButton("Löschen") { _, _ ->
                ReminderStore.remove(this, c.key)
                ReminderScheduler.cancel(this, c.key)
                Toast.makeText(this, "Erinnerung gelöscht", Toast.LENGTH_SHORT).show()
                refreshBells()
            }
            .setNeutralButton("Abbrechen", null)
            .show()
    }

    private fun ensureNotificationPermission() {
        // Only Android 13 and later have a runtime notification permission; the result under code
        // 100 is not evaluated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }
    }

    // ── Einführungstour ────────────────────────────────────────────────────────

    /** Erklärt die wichtigsten Funktionen, Seite für Seite wischbar. */
    private fun showTour() {
        // This local flipper shadows the field of the same name; everything inside showTour refers
        // to the tour's own pages.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_tour, null)
        val flipper = view.findViewById<ViewFlipper>(R.id.flipTour)
        val dots = view.findViewById<LinearLayout>(R.id.dotsRow)
        val btnNext = view.findViewById<TextView>(R.id.btnTourNext)
        val btnSkip = view.findViewById<TextView>(R.id.btnTourSkip)
        val btnLater = view.findViewById<TextView>(R.id.btnTourLater)

        // Punkte-Anzeige passend zur Seitenzahl erzeugen
        val pages = flipper.childCount
        // One dot per tour page, so adding a page to the layout needs no code change.
        val dotViews = ArrayList<TextView>()
        for (i in 0 until pages) {
            val dot = TextView(this).apply {
                textSize = 13f
                // Padding is given in raw pixels, not dp.
                setPadding(8, 0, 8, 0)
            }
            dots.addView(dot)
            dotViews.add(dot)
        }

        // The dialog cannot be cancelled, so it closes only through the three buttons.
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()

        fun render() {
            // Highlights the dot for the current page and renames the next button on the last
            // page.
            val page = flipper.displayedChild
            dotViews.forEachIndexed { i, dot ->
                dot.text = if (i == page) "●" else "○"
                dot.textSize = if (i == page) 15f else 13f
                dot.setTextColor(if (i == page) 0xFFF472B6.toInt() else 0xFF93A0B8.toInt())
            }
            btnNext.text = if (page == pages - 1) "Los geht’s" else "Weiter →"
        }

        fun finish(markDone: Boolean) {
            // Only a finished or skipped tour is remembered; "later" just closes it, so it appears
            // again at the next onCreate.
            if (markDone) {
                getSharedPreferences("geburtstage", MODE_PRIVATE)
                    .edit().putBoolean("tourDone", true).apply()
            }
            dialog.dismiss()
        }

        // Wischen zwischen den Seiten
        val tourGesture = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Uses a 100 px threshold instead of 120 px. The page checks keep the tour from
            // wrapping past its first or last page.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                val dx = e2.x - (e1?.x ?: e2.x)
                val dy = e2.y - (e1?.y ?: e2.y)
                if (kotlin.math.abs(dx) > 100 && kotlin.math.abs(dx) > 2 * kotlin.math.abs(dy)) {
                    if (dx < 0 && flipper.displayedChild < pages - 1) flipper.showNext()
                    if (dx > 0 && flipper.displayedChild > 0) flipper.showPrevious()
                    render()
                }
                return false
            }
        })
        flipper.setOnTouchListener { _, ev -> tourGesture.onTouchEvent(ev); false }

        btnNext.setOnClickListener {
            // On the last page the next button finishes the tour instead of moving on.
            if (flipper.displayedChild == pages - 1) finish(true)
            else { flipper.showNext(); render() }
        }
        btnSkip.setOnClickListener { finish(true) }
        btnLater.setOnClickListener { finish(false) }

        dialog.show()
        // Called after show() so the dots and button label match the first page from the start.
        render()
    }

    // ── Geburtstags-Import ─────────────────────────────────────────────────────

    private fun showImportDialog() {
        // The position of each entry must match the when branches below; the file entries pass the
        // request codes that onActivityResult maps to parsers.
        val options = arrayOf(
            "📅 Google Kalender",
            "📁 CSV-Datei",
            "📊 Excel-Datei (XLSX)",
            "📆 ICS-Kalenderdatei",
            "🔗 ICS-URL",
        )
        AlertDialog.Builder(this)
            .setTitle("📥 Geburtstage importieren")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> importGoogleCalendar()
                    1 -> pickFile(201, arrayOf("text/csv", "text/comma-separated-values", "application/csv", "text/plain"))
                    2 -> pickFile(202, arrayOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                    3 -> pickFile(203, arrayOf("text/calendar", "text/plain", "application/ics"))
                    4 -> showIcsUrlDialog()
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun pickFile(code: Int, mimes: Array<String>) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, mimes)
        }
        startActivityForResult(intent, code)
    }

    private fun importGoogleCalendar() {
        if (checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            runImport { BirthdayImport.fromGoogleCalendar(this) }
        } else {
            // Without permission, the import continues under code 102 once it is granted.
            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), 102)
        }
    }

    private fun showIcsUrlDialog() {
        val et = EditText(this).apply {
            hint = "https://.../geburtstage.ics"
            inputType = InputType.TYPE_TEXT_VARIATION_URI
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("ICS-URL")
            .setMessage("Adresse eines Kalenders im ICS-Format (webcal:// wird unterstützt):")
            .setView(et)
            .setPositiveButton("Importieren", null)
            .setNegativeButton("Abbrechen", null)
            .create()
        dialog.show()
        // Set after show() so an empty input keeps the dialog open; the download runs later in
        // runImport on the worker thread.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val url = et.text.toString().trim()
            if (url.isEmpty()) {
                Toast.makeText(this, "Bitte eine URL eingeben", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            dialog.dismiss()
            runImport { BirthdayImport.fromIcsUrl(url) }
        }
    }

    private fun runImport(block: () -> BirthdayImport.Result) {
        // A modal progress dialog that cannot be cancelled blocks the screen while the block runs
        // on a new thread.
        val progress = ProgressDialog(this).apply {
            setMessage("Importiere Geburtstage ...")
            setCancelable(false)
            show()
        }
        Thread {
            // An exception becomes an error result with its message, or "Fehler" when there is
            // none, so the UI always receives a Result.
            val result = try {
                block()
            } catch (e: Exception) {
                BirthdayImport.Result(emptyList(), 0, e.message ?: "Fehler")
            }
            // The progress dialog is dismissed and the result merged only on the UI thread.
            runOnUiThread {
                progress.dismiss()
                applyImportResult(result)
            }
        }.start()
    }

    private fun applyImportResult(result: BirthdayImport.Result) {
        if (result.error != null) {
            Toast.makeText(this, "Import fehlgeschlagen: ${result.error}", Toast.LENGTH_LONG).show()
            return
        }
        if (result.colleagues.isEmpty()) {
            Toast.makeText(this, "Keine Geburtstage gefunden", Toast.LENGTH_LONG).show()
            return
        }
        // Keys of all current colleagues are collected; an imported colleague whose key is already
        // known is counted as skipped.
        val existingKeys = Colleagues.effective(this).map { it.key }.toMutableSet()
        val imported = Colleagues.imported(this).toMutableList()
        var added = 0
        // The count starts from what the parser already skipped. For example, 5 results with
        // skipped = 1, two of them already known, give 3 added and 3 skipped.
        var skipped = result.skipped
        for (c in result.colleagues) {
            if (existingKeys.contains(c.key)) { skipped++; continue }
            imported.add(c)
            // Adding each new key also drops duplicates within the same import.
            existingKeys.add(c.key)
            added++
        }
        // The imported list is saved before refreshAll so the screen shows the new entries.
        Colleagues.saveImported(this, imported)
        refreshAll()
        Toast.makeText(this, "$added importiert" +
            if (skipped > 0) ", $skipped übersprungen" else "", Toast.LENGTH_LONG).show()
    }
}
