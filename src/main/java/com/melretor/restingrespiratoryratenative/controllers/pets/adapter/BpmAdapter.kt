/*
 * Binds a list of Bpm readings into RecyclerView rows, comparing each reading with max and writing
 * the difference in the language the flags select. onCreateViewHolder inflates a row and stores
 * the parent's context, which ItemHolder.bind later reads for colors, so binding relies on a
 * holder having been created first. bind sets the reading text, reorders the comma-separated date
 * string per language, swaps English month abbreviations for localized ones, and colors the
 * comparison gray at or below max and red above it. For the comparison text Japanese is checked
 * before Korean, and Korean before Hebrew, so when several flags are true the earlier one wins.
 */
package com.melretor.restingrespiratoryratenative.controllers.pets.adapter

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.databinding.ItemBpmBinding
import com.melretor.restingrespiratoryratenative.db.entities.Bpm

class BpmAdapter(
    private val items: List<Bpm>,
    private val max: Int,
    private val isJapanese: Boolean,
    private val isKorean: Boolean,
    private val isHungarian: Boolean,
    private val isHebrew: Boolean
) : RecyclerView.Adapter<BpmAdapter.ItemHolder>() {

    /**
     * Being inner gives bind access to the adapter's flags, max and context.
     */
    inner class ItemHolder(val binding: ItemBpmBinding) :
        RecyclerView.ViewHolder(binding.getRoot()) {

        private val res: Resources = binding.root.context.resources
        fun bind(bpm: Bpm) {
            binding.setItem(bpm)

            // The separate units view is used only for Hebrew, where it carries the difference
            // number apart from the phrase.
            binding.itemUnitsBpm.visibility = if (isHebrew) View.VISIBLE else View.GONE

            // The flags are constructor values, so every row of one adapter takes the same
            // alignment branch.
            if (isHebrew) {
                binding.itemBpmBpm.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                binding.itemBpmInfo.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                binding.itemBpmDescrip.textAlignment = View.TEXT_ALIGNMENT_VIEW_START

                binding.itemBpmInfo.textDirection = View.TEXT_DIRECTION_INHERIT
            }

            // Japanese and Korean wrap the number in literal text; other languages print, for
            // "24", the text "24 " followed by the BPM string resource.
            if (isJapanese) binding.itemBpmBpm.text =
                "呼吸数" + bpm.bpm + "回" else if (isKorean) binding.itemBpmBpm.text =
                "분당 호흡수" + bpm.bpm + "회" else binding.itemBpmBpm.text =
                String.format("%s %s", bpm.bpm, res.getString(R.string.BPM))

            // Expects three comma-separated fields; with any other count the date view is not
            // written here and keeps whatever text it already held.
            var list = bpm.date.split(",")
            if (list.size == 3) {
                // Dotted form: "24,15.jun,10:30" gives day 15, month jun and year 2024 (a
                // two-character year gets "20" prefixed), shown as "jun 15 2024, 10:30", or "2024
                // 15 jun, 10:30" for Hungarian.
                if (list[1].split(".").size == 2) {
                    var month = list[1].split(".")[1]
                    var day = list[1].split(".")[0]
                    var year = list[0]
                    if (year.length == 2) year = "20$year"
                    var time = list[2]
                    // set format date
                    if (isHungarian) binding.itemBpmDate.text = "$year $day $month, $time" else {
                        binding.itemBpmDate.text = "$month $day $year, $time"
                    }
                } else {
                    // Space form: the first character of the middle field is dropped before
                    // splitting, so "24, 15 jun, 10:30" yields the same parts as the dotted form.
                    if (list[1].substring(1).split(" ").size == 2) {
                        var month = list[1].substring(1).split(" ")[1]
                        var day = list[1].substring(1).split(" ")[0]
                        var year = list[0]
                        if (year.length == 2) year = "20$year"
                        var time = list[2]
                        // set format date
                        if (isHungarian) binding.itemBpmDate.text = "$year $day $month, $time" else {
                            binding.itemBpmDate.text = "$month $day $year, $time"
                        }
                    } else {
                        // Fallback form. The Hebrew branch needs at least three space-separated
                        // tokens in list[1]; with fewer it uses the plain form below.
                        var day = list[0]
                        // The first field gets the same "20" prefix when it has two characters, as
                        // the year does in the branches above.
                        if (day.length == 2) day = "20$day"
                        var month = list[1]
                        var time = list[2]
                        // set format date
                        if (isHungarian) binding.itemBpmDate.text = "$day $month, $time" else if (isHebrew && month.split(" ").size > 2) {
                            var hebrewMonth = month.split(" ")[2]
                            var hebrewYear = month.split(" ")[1]
                            binding.itemBpmDate.text = "$hebrewMonth $hebrewYear $day, $time"
                        } else binding.itemBpmDate.text = "$month $day, $time"
                    }
                }
            }

            // translate date information
            val date: String = binding.itemBpmDate.text.toString()
            // Case-sensitive substring replacement over the whole text, in this order; both "aug"
            // and "ago" map to Aug, while "sep" without a following "t" is left unchanged.
            val formattedDate: String = date.replace("jan", res.getString(R.string.Jan))
                .replace("feb", res.getString(R.string.Feb))
                .replace("mar", res.getString(R.string.Mar))
                .replace("apr", res.getString(R.string.Apr))
                .replace("may", res.getString(R.string.May))
                .replace("jun", res.getString(R.string.Jun))
                .replace("jul", res.getString(R.string.Jul))
                .replace("aug", res.getString(R.string.Aug))
                .replace("ago", res.getString(R.string.Aug))
                .replace("sept", res.getString(R.string.Sep))
                .replace("oct", res.getString(R.string.Oct))
                .replace("nov", res.getString(R.string.Nov))
                .replace("dec", res.getString(R.string.Dec))
            binding.itemBpmDate.text = formattedDate

            // A bpm string that is not a plain integer makes toInt throw, and the catch clears the
            // comparison text.
            try {
                // With max 30, reading "24" gives diff 6, shown in gray as "6" plus BPM plus the
                // lower-than text; "35" gives diff 5 in red with the greater-than text.
                if (bpm.bpm.toInt() <= max) {
                    val diff: Int = max - bpm.bpm.toInt()
                    if (isJapanese) {
                        binding.itemBpmInfo.text =
                            "設定最大呼吸数よりも" + diff + "回少ない呼吸数"
                    } else if (isKorean) {
                        binding.itemBpmInfo.text =
                            "최대 호흡 수보다" + diff + "회 낮음 ( 분당 호흡수)"
                    } else if (isHebrew) {
                        // Hebrew puts the number with " BPM" in the units view and keeps only the
                        // phrase in the info view.
                        binding.itemUnitsBpm.text = diff.toString() + " BPM"
                        binding.itemBpmInfo.text =
                            res.getString(R.string.bpms_lower_than_max_breath_rate)
                    } else {
                        binding.itemBpmInfo.text =
                            String.format(
                                "%s %s %s",
                                diff,
                                res.getString(R.string.BPM),
                                res.getString(R.string.bpms_lower_than_max_breath_rate)
                            )
                    }
                    if (context != null && isHebrew) binding.itemUnitsBpm.setTextColor(
                        ContextCompat.getColor(context!!, R.color.gray)
                    )
                    binding.itemBpmInfo.setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.gray
                        )
                    )
                } else if (bpm.bpm.toInt() > max) {
                    val diff: Int = bpm.bpm.toInt() - max
                    if (isJapanese) {
                        binding.itemBpmInfo.text =
                            "設定最大呼吸数を" + diff + "回超過"
                    } else if (isKorean) {
                        binding.itemBpmInfo.text =
                            "최대 호흡 수보다" + diff + "회 높음 ( 분당 호흡률)"
                    } else if (isHebrew) {
                        binding.itemUnitsBpm.text = diff.toString() + " BPM"
                        binding.itemBpmInfo.text =
                            res.getString(R.string.bpms_greater_than_max_breath_rate)
                    } else {
                        binding.itemBpmInfo.text =
                            String.format(
                                "%s %s %s",
                                diff,
                                res.getString(R.string.BPM),
                                res.getString(R.string.bpms_greater_than_max_breath_rate)
                            )
                    }
                    if (context != null && isHebrew) binding.itemUnitsBpm.setTextColor(
                        ContextCompat.getColor(context!!, R.color.red)
                    )
                    binding.itemBpmInfo.setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.red
                        )
                    )
                } else {
                    if (context != null) binding.itemBpmInfo.setTextColor(
                        ContextCompat.getColor(context!!, R.color.gray)
                    )
                    binding.itemBpmInfo.text = ""
                }
            } catch (ex: Exception) {
                binding.itemBpmInfo.text = ""
            }
            // Only an exactly empty description hides its view; any other value, including spaces,
            // shows it.
            if (bpm.descrip != "") binding.itemBpmDescrip.visibility = View.VISIBLE else binding
                .itemBpmDescrip.visibility = View.GONE
        }

    }

    /**
     * Set from the parent on each onCreateViewHolder and read by ItemHolder.bind for its color
     * lookups.
     */
    var context: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        context = parent.context
        val binding = ItemBpmBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        // Rows map one to one onto list positions.
        holder.bind(items[position])
    }
}
