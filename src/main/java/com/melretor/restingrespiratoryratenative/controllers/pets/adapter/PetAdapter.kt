/*
 * Binds a list of pets to RecyclerView rows, each showing the pet's photo and a text with its
 * maximum breathing rate, and passes taps on a row to the OnPetSelectedListener.
 * onCreateViewHolder stores the parent's context, which getMaxBreathRate needs for its string
 * resources, so the rate text is only complete once a holder has been created. The rate comes
 * either from the pet's fixed rateLimit or from the average of its readings in dataPoints plus a
 * percentage margin. When isHebrew is set, the number is placed before the labels and the text is
 * aligned to the view start.
 */
package com.melretor.restingrespiratoryratenative.controllers.pets.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.common.OnPetSelectedListener
import com.melretor.restingrespiratoryratenative.databinding.ItemPetBinding
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.db.entities.Pet

/**
 * Each inner list of dataPoints holds one pet's readings, and a list is matched to a pet only by
 * the petId of its first element.
 */
class PetAdapter(
    private val items: List<Pet>,
    private val dataPoints: ArrayList<List<Bpm>>,
    private val onPetSelectedListener: OnPetSelectedListener,
    private val isHebrew: Boolean
) : RecyclerView.Adapter<PetAdapter.ItemHolder>() {
    var context: Context? = null
    /**
     * Uses rateLimit when breathingLimit is "bpm" or when the pet has no readings, which shows up
     * as an average of 0. Otherwise it adds percentRateLimit percent to the average using integer
     * division; for example, an average of 20 with 15 percent gives 20*15/100 = 3, so the result
     * is 23. While context is null, the resource lookups yield null and the text contains the word
     * null.
     */
    fun getMaxBreathRate(pet: Pet): String {
        val breathingLimit = pet.breathingLimit
        val avBreathRate = getAverageBreathRate(pet)
        var str: String =
            if ((breathingLimit == "bpm")) {
                if (isHebrew) {
                    pet.rateLimit.toString() + " " + context?.resources?.getString(R.string.BPM) + " " + context?.resources?.getString(
                        R.string.maximumrate
                    )
                } else {
                    context?.resources?.getString(R.string.maximumrate) + " " + pet.rateLimit + " " + context?.resources?.getString(
                        R.string.BPM
                    )
                }
            } else {
                if(avBreathRate != 0) {
                    // An empty percentage counts as 0, so the maximum then equals the average; a
                    // non-numeric value makes toInt throw NumberFormatException.
                    val percentRateLimit = pet.percentRateLimit.let { if (it.isNotEmpty()) it.toInt() else 0 }
                    val averageAndPerc = ((avBreathRate * (percentRateLimit)) / 100) + avBreathRate
                    if (isHebrew)
                        averageAndPerc.toString() + " " + context?.resources?.getString(R.string.BPM) + " " + context?.resources?.getString(
                            R.string.maximumrate)
                    else
                        context?.resources?.getString(R.string.maximumrate) + " " + averageAndPerc + " " +context?.resources?.getString(R.string.BPM)
                }else{
                    if (isHebrew)
                        pet.rateLimit.toString() + " " + context?.resources?.getString(R.string.BPM) + " " + context?.resources?.getString(
                            R.string.maximumrate
                        )
                    else
                        context?.resources?.getString(R.string.maximumrate) + " " + pet.rateLimit + " " + context?.resources?.getString(
                            R.string.BPM
                        )
                }
            }
        return str
    }

    /**
     * Returns 0 when no list in dataPoints starts with a reading for this pet. Division is
     * integer: for readings 10, 12, 14, 16, 18 and 20, only the first five are used, so 70 / 5 =
     * 14.
     */
    fun getAverageBreathRate(pet: Pet): Int {
        var average: Int = 0
        var sum: Int = 0
        dataPoints.forEach() {
            // Empty lists are skipped, which also keeps count above zero for the division below.
            if(it.size > 0) {
                if (it[0].petId == pet.id) {
                    var count: Int = 0
                    var i: Int = 0
                    // only the first five readings count
                    it.forEach() {
                        if (i < 5) {
                            sum = sum + it.bpm.toInt()
                            count++
                        }
                        i++
                    }
                    average = sum / count
                }
            }
        }
        return average
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        // Kept so getMaxBreathRate can look up its string resources.
        context = parent.context
        val binding =
            ItemPetBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        return ItemHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ItemHolder(val binding: ItemPetBinding): RecyclerView.ViewHolder(binding.root) {
        private val res = itemView.context.resources
        fun bind(pet: Pet) {
            binding.apply {
                item = pet
                if(isHebrew)
                    itemPetRate.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                // Both "dog" and an empty string show the bundled dog drawable; any other value is
                // taken as a file path.
                if(pet.photo == "dog")
                    itemPetPhoto.setImageResource(R.drawable.dog)
                else{
                    if(pet.photo == ""){
                        itemPetPhoto.setImageResource(R.drawable.dog)
                    }
                    else {
                        // decodeFile returns null for a file it cannot decode, which leaves the
                        // image view empty.
                        val myBitmap = BitmapFactory.decodeFile(pet.photo)
                        itemPetPhoto.setImageBitmap(myBitmap)
                    }
                }
                itemPetRate.text = getMaxBreathRate(pet)
                vetCell.setOnClickListener {
                    onPetSelectedListener.onPetSelected(pet)
                }
            }
        }
    }
}
