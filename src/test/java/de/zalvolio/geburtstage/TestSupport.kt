package de.zalvolio.geburtstage

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

val app: Context get() = RuntimeEnvironment.getApplication()

/** Starts MainActivity as Android does; the tour is marked done unless a test wants it. */
fun startMain(tourDone: Boolean = true): ActivityController<MainActivity> {
    if (tourDone) app.getSharedPreferences("geburtstage", Context.MODE_PRIVATE).edit().putBoolean("tourDone", true).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun MainActivity.list(): ListView = findViewById(R.id.list)

fun MainActivity.rows(): List<Colleague> = list().adapter.let { a -> (0 until a.count).map { a.getItem(it) as Colleague } }

/** The row of the colleague as the adapter binds it. */
fun MainActivity.row(c: Colleague): View {
    val i = rows().indexOf(c)
    return list().adapter.getView(i, null, list())
}

fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Waits for the toast that ends a worker-thread import. */
fun awaitToast(before: Int): String? {
    val end = System.currentTimeMillis() + 15000
    while (ShadowToast.shownToastCount() == before && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        idle()
    }
    return toast()
}

/** A sideways fling from fromX to toX, as a finger draws it. */
fun fling(v: View, fromX: Float, toX: Float, y: Float = 20f) {
    val t = android.os.SystemClock.uptimeMillis()
    fun ev(action: Int, dt: Long, x: Float) =
        android.view.MotionEvent.obtain(t, t + dt, action, x, y, 0).also { v.dispatchTouchEvent(it) }
    ev(android.view.MotionEvent.ACTION_DOWN, 0, fromX)
    ev(android.view.MotionEvent.ACTION_MOVE, 20, (fromX + toX) / 2)
    ev(android.view.MotionEvent.ACTION_MOVE, 40, toX)
    ev(android.view.MotionEvent.ACTION_UP, 50, toX)
    idle()
}
