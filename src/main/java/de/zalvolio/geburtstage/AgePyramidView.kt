/*
 * The statistics page's age pyramid: one horizontal bar per ten-year group from 0–9 up to the
 * oldest colleague's group, the youngest at the bottom, each centred and as long as its share of
 * the colleagues (the largest group spans the width), labelled with the group and its count.
 */
package de.zalvolio.geburtstage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.time.LocalDate

class AgePyramidView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var groups = IntArray(0)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.textAccent) }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.textPrimary)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }

    fun update(people: List<Colleague>, today: LocalDate) {
        val ages = people.map { it.age(today) / 10 }
        groups = IntArray((ages.maxOrNull() ?: -1) + 1)
        ages.forEach { groups[it]++ }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (groups.isEmpty()) return
        val max = groups.max().coerceAtLeast(1)
        val labelW = labelPaint.measureText("100–109: 99") + 8
        val barArea = width - labelW
        val rowH = height / groups.size.toFloat()
        groups.forEachIndexed { g, n ->
            val top = height - (g + 1) * rowH
            val baseline = top + (rowH + labelPaint.textSize) / 2 - 2
            canvas.drawText("${g * 10}–${g * 10 + 9}: $n", 0f, baseline, labelPaint)
            val half = barArea * n / max / 2
            val mid = labelW + barArea / 2
            canvas.drawRect(mid - half, top + 2, mid + half, top + rowH - 2, barPaint)
        }
    }
}
