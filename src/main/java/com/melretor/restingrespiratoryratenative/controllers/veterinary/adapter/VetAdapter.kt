/*
 * Fills a RecyclerView with one row per Veterinary and reports a tapped row to the listener.
 * onCreateViewHolder inflates a data-bound row, and onBindViewHolder passes the vet at that
 * position to ItemHolder.bind. bind sets the title, three text lines and their visibility. isThai
 * picks between two arrangements of the same fields.
 */
package com.melretor.restingrespiratoryratenative.controllers.veterinary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melretor.restingrespiratoryratenative.controllers.common.OnVetSelectedListener
import com.melretor.restingrespiratoryratenative.databinding.ItemVeterinaryBinding
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary

class VetAdapter(private val items: List<Veterinary>, private val onVetSelectedListener: OnVetSelectedListener,
                 private val isThai: Boolean, private val isHebrew: Boolean): RecyclerView.Adapter<VetAdapter.ItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val binding = ItemVeterinaryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemHolder(binding)
    }

    inner class ItemHolder(val binding: ItemVeterinaryBinding): RecyclerView.ViewHolder(binding.root){

        private val res = binding.root.context.resources

        /**
         * Every branch below sets the text and the visibility both ways, because a recycled holder
         * keeps whatever the previous vet left in its views.
         */
        fun bind(vet: Veterinary){
            binding.item = vet

            // Thai layout shows the practice as title and swaps the address lines
            if (isThai) {
                binding.vetTitle.text = vet.practice
                binding.vetline1.text = vet.address
            }else {
                binding.vetTitle.text = vet.name
                binding.vetline1.text = vet.practice
            }

            // Line 2 is hidden when there is no address, even in the Thai layout, where it would
            // show city and name. A recycled row shows it again for a vet with an address.
            if (vet.address.isNotEmpty()) {
                binding.vetline2.visibility = View.VISIBLE
                if (isThai)
                    // For example, in the Thai layout city C and name N give "C, N"; otherwise
                    // address A, city C and postcode P give "A, C P".
                    binding.vetline2.text = "${vet.city}, ${vet.name}"
                else
                    binding.vetline2.text = "${vet.address}, ${vet.city} ${vet.postcode}"
            } else {
                binding.vetline2.visibility = View.GONE
            }

            if (vet.postcode.isEmpty() && vet.telephone.isEmpty()) {
                binding.line3layout.visibility = View.GONE
            } else {
                binding.line3layout.visibility = View.VISIBLE
            }

            if (isThai) {
                binding.vetline31.text = vet.postcode
                binding.vetline31.visibility = View.VISIBLE
                binding.vetlinespace.visibility = View.VISIBLE
            }else {
                binding.vetlinespace.visibility = View.GONE
                binding.vetline31.visibility = View.GONE
            }
            binding.vetline32.text = vet.telephone
            // The listener is replaced on every bind, so a recycled row reports the vet it now
            // shows.
            binding.vetCell.setOnClickListener { onVetSelectedListener.onVetSelected(vet) }

        }
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.bind(items[position])
    }
}
