/*
 * The statistics page's heat map: one row per month, one cell per day 1–31, each cell shaded from
 * the card colour towards the accent colour by how many birthdays fall on that day. Days a month
 * doesn't have stay empty.
 */
package de.zalvolio.geburtstage

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.time.YearMonth

class BirthdayHeatmapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val counts = Array(12) { IntArray(31) }
    private var max = 0
    private val card = context.getColor(R.color.card)
    private val accent = context.getColor(R.color.textAccent)
    private val evaluator = ArgbEvaluator()
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.textMuted)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }

    fun update(people: List<Colleague>) {
        counts.forEach { it.fill(0) }
        for (c in people) {
            val b = c.birth ?: continue
            counts[b.monthValue - 1][b.dayOfMonth - 1]++
        }
        max = counts.maxOf { it.max() }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val labelW = Colleagues.MONTHS_SHORT.maxOf { labelPaint.measureText(it) } + 8
        val cellW = (width - labelW) / 31
        val cellH = height / 12f
        val gap = 1.5f
        for (m in 0 until 12) {
            val top = m * cellH
            canvas.drawText(Colleagues.MONTHS_SHORT[m], 0f, top + (cellH + labelPaint.textSize) / 2 - 2, labelPaint)
            // A leap year, so that 29 February gets its cell.
            for (d in 0 until YearMonth.of(2024, m + 1).lengthOfMonth()) {
                val share = if (max == 0) 0f else counts[m][d].toFloat() / max
                cellPaint.color = evaluator.evaluate(share, card, accent) as Int
                val left = labelW + d * cellW
                canvas.drawRect(left, top + gap, left + cellW - gap, top + cellH - gap, cellPaint)
            }
        }
    }
}
