/*
 * Feeds a list of colleagues to an AdapterView, one row per entry, and reuses rows through a view
 * holder kept in each row's tag. The caller pushes data with updateItems and reacts through three
 * callbacks: one for the bell, one for the name and one for the edit button. The only outside
 * state the adapter reads is ReminderStore, which decides how the bell looks. Rows without a birth
 * date are dimmed and show only initials, name and edit.
 */
package de.zalvolio.geburtstage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.time.LocalDate

class ColleagueAdapter(
    private val ctx: Context,
    private val onBellClick: (Colleague) -> Unit,
    private val onNameClick: (Colleague) -> Unit,
    private val onEditClick: (Colleague) -> Unit
) : BaseAdapter() {

    /**
     * The adapter owns its own copy, so later changes to the caller's list are not shown until
     * updateItems runs again.
     */
    private val items = mutableListOf<Colleague>()

    fun updateItems(newItems: List<Colleague>) {
        items.clear()
        items.addAll(newItems)
        // Without this call the widget keeps the old count and the old rows.
        notifyDataSetChanged()
    }

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    /**
     * Ids are just positions, so they shift when entries are inserted or removed.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: Holder

        if (convertView == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.item_colleague, parent, false)
            holder = Holder(view)
            view.tag = holder
        } else {
            view = convertView
            // A recycled row always carries a Holder, because rows are inflated only in the branch
            // above, which sets the tag.
            holder = convertView.tag as Holder
        }

        val c = items[position]
        val today = LocalDate.now()

        holder.initials.text = c.initials
        holder.name.text = c.displayName

        // Listeners are reassigned on every bind so that a recycled row does not call back with
        // the colleague it showed before.
        holder.name.setOnClickListener { onNameClick(c) }
        holder.edit.setOnClickListener { onEditClick(c) }

        // Both branches set every visibility, alpha and colour because a recycled row may arrive
        // styled by the other branch. In this branch the bell keeps any earlier listener, but the
        // bell is hidden.
        if (c.birth == null) {
            holder.initials.alpha = 0.4f
            holder.name.setTextColor(ctx.resources.getColor(R.color.textMuted))
            holder.meta.visibility = View.GONE
            holder.age.visibility = View.GONE
            holder.date.visibility = View.GONE
            holder.days.visibility = View.GONE
            holder.bell.visibility = View.GONE
            holder.edit.visibility = View.VISIBLE
        } else {
            holder.initials.alpha = 1f
            holder.name.setTextColor(ctx.resources.getColor(R.color.textPrimary))
            holder.meta.visibility = View.VISIBLE
            holder.age.visibility = View.VISIBLE
            holder.date.visibility = View.VISIBLE
            holder.days.visibility = View.VISIBLE
            holder.bell.visibility = View.VISIBLE
            holder.edit.visibility = View.VISIBLE

            holder.meta.text = "geb. ${Colleagues.formatDate(c.birth)}"
            holder.age.text = c.ageText(today)

            val next = c.nextBirthday(today)
            val days = c.daysUntil(today)
            holder.date.text = Colleagues.formatDateShort(next)

            // The wording comes from integer division. For example, 20 days gives 20 / 7 = 2, so
            // "in 2 Wochen", and 75 days gives 75 / 30 = 2, so "in 2 Monaten".
            holder.days.text = buildString {
                append(
                    when {
                        days == 0L -> "heute!"
                        days == 1L -> "morgen"
                        days < 7 -> "in $days Tagen"
                        days < 30 -> "in ${days / 7} Wochen"
                        else -> "in ${days / 30} Monaten"
                    }
                )
                append(" - wird ")
                append(c.turningAge(today))
            }

            // The bell text and its opacity (full or half) both depend on whether ReminderStore
            // has an entry for this colleague's key.
            val hasReminder = ReminderStore.get(ctx, c.key) != null
            holder.bell.text = if (hasReminder) "\uD83D\uDD14" else "\uD83D\uDD15"
            holder.bell.alpha = if (hasReminder) 1f else 0.5f
            holder.bell.setOnClickListener { onBellClick(c) }
        }

        return view
    }

    /**
     * Caches the row's child views so that findViewById runs once per inflated row instead of on
     * every bind.
     */
    private class Holder(v: View) {
        val initials: TextView = v.findViewById(R.id.tvInitials)
        val name: TextView = v.findViewById(R.id.tvName)
        val meta: TextView = v.findViewById(R.id.tvMeta)
        val age: TextView = v.findViewById(R.id.tvAge)
        val date: TextView = v.findViewById(R.id.tvDate)
        val days: TextView = v.findViewById(R.id.tvDays)
        val bell: TextView = v.findViewById(R.id.tvBell)
        val edit: TextView = v.findViewById(R.id.btnEdit)
    }
}
