package com.melretor.restingrespiratoryratenative.controllers.pets

import android.app.Activity
import android.content.Intent
import com.melretor.restingrespiratoryratenative.controllers.common.OnVetSelectedListener
import com.melretor.restingrespiratoryratenative.controllers.veterinary.VeterinaryDetailActivity
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary

/**
 * A tapped vet of the pet's list opens its detail screen, by uniqueId under "vetid".
 */
class VetSelectedListener(private val activity: Activity) : OnVetSelectedListener {
    override fun onVetSelected(vet: Veterinary) {
        activity.startActivity(Intent(activity, VeterinaryDetailActivity::class.java).putExtra("vetid", vet.uniqueId))
    }
}
