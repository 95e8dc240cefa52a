/*
 * Turns a left swipe on a vet row into a confirmed removal. While the row slides, onChildDraw
 * paints the space it uncovers. Once the swipe completes, onSwiped's dialog either hands the row's
 * adapter position to PetDetailActivity.removeVet or rebinds the list so the row comes back.
 */
package com.melretor.restingrespiratoryratenative.controllers.pets

import android.app.AlertDialog
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.melretor.restingrespiratoryratenative.R

/**
 * Swipe left on the pet's vet list: a red strip with the icon, then a dialog. Confirming unlinks
 * the vet through removeVet; refusing puts the row back.
 */
class MyCallback(private val activity: PetDetailActivity, private val icon: Drawable) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return false
    }

    /**
     * Back and outside touches cannot close this dialog, so one of the two buttons always decides.
     * The position is read when Delete is tapped, not when the swipe ended.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        AlertDialog.Builder(activity)
            .setMessage(activity.resources.getString(R.string.areyousuretoeliminatethevet))
            .setCancelable(false)
            .setPositiveButton(activity.resources.getString(R.string.delete)) { _, _ ->
                activity.removeVet(viewHolder.adapterPosition)
            }
            .setNegativeButton(activity.resources.getString(R.string.no)) { dialog, _ ->
                dialog.dismiss()
                // A swiped row stays off screen until its adapter rebinds it, and the full change
                // notice makes that happen. If the holder has no adapter, nothing is redrawn.
                viewHolder.bindingAdapter?.notifyDataSetChanged()
            }
            .create()
            .show()
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        // dX is negative on a left swipe, so right plus dX is the strip's left edge. For example,
        // right 1080 and dX -300 clip drawing to 780 through 1080, so the red and the icon appear
        // only where the row has moved away.
        c.clipRect(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        c.drawColor(Color.RED)

        // Centres the icon vertically and keeps the same gap from the right edge. For example, a
        // 200 px row with a 48 px icon gives a margin of 76.
        val margin = (itemView.height - icon.intrinsicHeight) / 2
        val top = itemView.top + margin
        val left = itemView.width - icon.intrinsicWidth - margin
        icon.bounds = Rect(left, top, left + icon.intrinsicWidth, top + icon.intrinsicHeight)
        icon.draw(c)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
