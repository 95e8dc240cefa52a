/*
 * Binds language rows for a RecyclerView. Each row shows the language, a check mark if its code
 * equals languageSelected and an arrow otherwise, and reports taps through the listener. For
 * "iw_IL" the arrow and the name are aligned to the end.
 */
package com.melretor.restingrespiratoryratenative.controllers.language

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melretor.restingrespiratoryratenative.controllers.common.OnLangSelectedListener
import com.melretor.restingrespiratoryratenative.databinding.ItemLanguageBinding
import com.melretor.restingrespiratoryratenative.db.entities.LanguageVO

class LanguageAdapter(private val items: List<LanguageVO>,private val onLangSelectedListener: OnLangSelectedListener,private val languageSelected:String) :
    RecyclerView.Adapter<LanguageAdapter.ItemHolder>() {
    /**
     * Set in onCreateViewHolder, so it stays null until the first row is created.
     */
    var context: Context? = null
    inner class ItemHolder(val binding: ItemLanguageBinding) : RecyclerView.ViewHolder(binding.root) {
        private val res: Resources = binding.root.context.resources
        fun bind(lang: LanguageVO) {
            binding.item=lang
            // Every row gets the same languageSelected, so a recycled holder never needs this
            // alignment undone.
            if (languageSelected == "iw_IL"){
                binding.iconArrow.textAlignment=View.TEXT_ALIGNMENT_VIEW_END
                binding.langName.textAlignment=View.TEXT_ALIGNMENT_TEXT_END
            }
            // Both branches set both icons, so a recycled holder never keeps the previous row's
            // state. For example, with languageSelected "iw_IL", only the row whose code is
            // "iw_IL" shows the check.
            if(lang.code==languageSelected){
                binding.iconCheck.visibility=View.VISIBLE
                binding.iconArrow.visibility=View.GONE
            }
            else{
                binding.iconCheck.visibility=View.GONE
                binding.iconArrow.visibility=View.VISIBLE
            }
            // The listener is replaced on each bind, so a tap always reports the language
            // currently bound.
            binding.langCell.setOnClickListener {
                onLangSelectedListener.onLangSelected(lang)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        context = parent.context
        val binding: ItemLanguageBinding =
            ItemLanguageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemHolder(binding)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.bind(items[position])
    }
}
