/*
 * Lists every stored veterinary and handles a tap in one of two modes taken from the launching
 * intent. In browse mode a tap opens the detail screen for that vet. In add-to-pet mode a tap
 * appends the vet's id to the pet loaded from the petid extra, saves the pet and closes the
 * screen. The list is reloaded on each resume, so vets added on the add screen appear on return.
 * Database calls run inside runBlocking and do nothing when db is null.
 */
package com.melretor.restingrespiratoryratenative.controllers.veterinary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.controllers.common.OnVetSelectedListener
import com.melretor.restingrespiratoryratenative.controllers.veterinary.adapter.VetAdapter
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary

import kotlinx.coroutines.runBlocking

class VeterinaryActivity : BaseActivity() {
    var petid: Int = 0
    var pet: Pet? = null
    var context : Context? = null
    var vets: List<Veterinary> = emptyList()
    var isAddToPetMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_veterinary)
        isAddToPetMode = intent.getBooleanExtra("isAddToPetMode", false)
        // -1 marks a missing extra; pet then stays null, and an add-to-pet tap changes nothing
        // before finish.
        petid = intent.getIntExtra("petid", -1)

        if (petid != -1) {
           getPetInfo()
        }
    }

    private fun getPetInfo(){
        runBlocking {
            pet = db?.petDao()?.findById(petid)
        }
    }

    override fun onResume() {
        super.onResume()

        loadVets()
    }

    private fun loadVets(){
        context = this
        runBlocking {
            vets = db?.veterinaryDao()?.getAll() ?: emptyList()
            // The empty-state text shows only when the query returned no vets, which includes the
            // case where db is null.
            findViewById<TextView>(R.id.txt_no_vets).visibility = if (vets.count() > 0) View.GONE else View.VISIBLE
            val recyclerView: RecyclerView = findViewById(R.id.veterinary_recycler_view)
            recyclerView.setAdapter(VetAdapter(vets, object : OnVetSelectedListener {
                override fun onVetSelected(vet: Veterinary) {
                    if (!isAddToPetMode){
                        val intent = Intent(context , VeterinaryDetailActivity::class.java)
                        intent.putExtra("vetid", vet.uniqueId)
                        startActivity(intent)
                    }else{
                        runBlocking {
                            // The pet's veterinaries are stored as a '|'-separated list of vet ids
                            var isAlreadyAdded = false
                            // Each id is compared as a string, so vet 5 matches an entry "5" but
                            // not "15".
                            pet?.veterinaries?.split("|")?.forEach {
                                if (it == vet.uniqueId.toString()){
                                    isAlreadyAdded = true
                                }
                            }

                            if (!isAlreadyAdded){
                               // For vet 7, an empty list becomes "|7" and a list "3" becomes
                               // "3|7".
                               pet?.veterinaries = "" + pet?.veterinaries + '|' + vet.uniqueId
                                pet?.let { db?.petDao()?.update(it) }
                            }

                            finish()
                        }
                    }
                }

            }, isThai, isHebrew))
        }
    }

    fun onAddPressed(view: View) {
        startActivity(Intent(this, AddVeterinaryActivity::class.java))
    }
}
