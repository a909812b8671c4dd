/*
 * Checks that a horizontal fling on the list flips the ViewFlipper to the statistics page and
 * hides the add button. A fling back shows child 0 and the button again.
 */
package de.zalvolio.geburtstage

import android.view.View
import android.widget.ViewFlipper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {

    @Test
    fun sidewaysSwipeShowsTheStatisticsAndSwipingBackReturns() {
        val a = startMain().get()
        val flipper = a.findViewById<ViewFlipper>(R.id.flipper)
        val add = a.findViewById<View>(R.id.btnAdd)
        // The finger moves leftward, from x 400 to x 100.
        fling(a.list(), 400f, 100f)
        assertEquals(a.findViewById<View>(R.id.pageStats), flipper.currentView)
        assertEquals(View.GONE, add.visibility)
        fling(a.findViewById(R.id.pageStats), 100f, 400f)
        assertEquals(0, flipper.displayedChild)
        assertEquals(View.VISIBLE, add.visibility)
    }
}
