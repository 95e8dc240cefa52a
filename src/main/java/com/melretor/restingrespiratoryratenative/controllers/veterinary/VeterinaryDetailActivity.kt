/*
 * Shows one veterinary record, looked up by the "vetid" intent extra, and lists the pets linked to
 * it together with their Bpm records. onCreate reads the id once, and each onResume reloads the
 * vet and fills the detail views through printVet, which then calls getPets to rebuild the pet
 * list and attach a new PetAdapter. All database calls run inside runBlocking on the calling
 * thread. The click handlers build map, dial, mail and edit intents from the text already shown in
 * the views, so they depend on printVet having run.
 */
package com.melretor.restingrespiratoryratenative.controllers.veterinary

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.controllers.common.OnPetSelectedListener
import com.melretor.restingrespiratoryratenative.controllers.pets.PetDetailActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.adapter.PetAdapter
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary

import kotlinx.coroutines.runBlocking

class VeterinaryDetailActivity : BaseActivity() {

    var vetid = 0
    var vet: Veterinary? = null
    private var petList: ArrayList<Pet> = ArrayList()
    /**
     * Holds one Bpm list per pet, added in petList order.
     */
    private var dataPoints: ArrayList<List<Bpm>> = ArrayList()
    var context: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_veterinary_detail)

        // Only the address, phone and mail views are switched to right-to-left text.
        if (isHebrew) {
            listOf(
                findViewById<TextView>(R.id.txt_street_detail),
                findViewById<TextView>(R.id.txt_phone_detail),
                findViewById<TextView>(R.id.txt_phoneemergency_detail),
                findViewById<TextView>(R.id.txt_mail_detail)
            ).forEach {
                it.textDirection = View.TEXT_DIRECTION_ANY_RTL
                it.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }
        }

        // A missing extra gives 0, which getVet then looks up like any other id.
        vetid = intent.getIntExtra("vetid", 0)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume lets changes saved in AddVeterinaryActivity show when the user
        // comes back here.
        getVet()
    }

    fun getVet() = runBlocking {
        vet = db?.veterinaryDao()?.findById(vetid)
        // The vet is null when there is no database or no match. In that case the screen closes
        // and returns before printVet, so no empty fields are shown.
        if (vet == null) {
            finish()
            return@runBlocking
        }
        printVet()
    }

    fun getPets() {
        // Kept because inside the anonymous listener below, this refers to the listener, not the
        // activity.
        context = this
        runBlocking {
            // New lists on each call keep repeated resumes from piling up duplicate rows.
            petList = ArrayList()
            dataPoints = ArrayList()
            db?.petDao()?.getAll()?.forEach { pet ->
                // veterinaries holds the pet's vet ids separated by "|"
                pet.veterinaries.split("|").forEach {
                    // The comparison is by string. For example, veterinaries "3|7" and uniqueId 7
                    // match on the second segment. A pet that lists the same id twice is added
                    // twice.
                    if (it == vet?.uniqueId.toString())
                        petList.add(pet)
                }
            }
            petList.forEach { pet ->
                db?.bpmDao()?.findByPetId(pet.id)?.let { dataPoints.add(it) }
            }

            val mAdapter = PetAdapter(
                petList,
                dataPoints,
                object : OnPetSelectedListener{
                    override fun onPetSelected(pet: Pet) {
                        val intent = Intent(context, PetDetailActivity::class.java)
                        intent.putExtra("petid", pet.id)
                        startActivity(intent)
                    }
                },
                isHebrew
            )
            val mRecyclerView = findViewById<RecyclerView>(R.id.veterinary_detail_pet_recycler_view)
            mRecyclerView.adapter = mAdapter
        }

    }

    fun printVet() {
        // When isThai is set, the title shows the practice instead of the name. A null value shows
        // as empty text.
        findViewById<TextView>(R.id.vet_toolbar_title).text = (if(isThai)vet?.practice else vet?.name) ?: ""
        // onMapPressed uses this joined text as its search query.
        findViewById<TextView>(R.id.txt_street_detail).text = "${vet?.address} ${vet?.city} ${vet?.province}"
        findViewById<TextView>(R.id.txt_phone_detail).text = vet?.telephone
        findViewById<TextView>(R.id.txt_mail_detail).text = vet?.email
        findViewById<TextView>(R.id.txt_phoneemergency_detail).text = vet?.emergencyPhone
        // Called here so the pet list is rebuilt after every reload of the vet.
        getPets()
    }

    fun onMapPressed(view: View) {
        // The shown address, encoded, is the search query, and geo:0,0 with q searches by text. setPackage
        // limits this to Google Maps, so startActivity throws ActivityNotFoundException when it is
        // absent.
        val intentUri = Uri.parse("geo:0,0?q=" + Uri.encode(findViewById<TextView>(R.id.txt_street_detail).text.toString()))
        val mapIntent = Intent(Intent.ACTION_VIEW, intentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    }

    fun onCallPressed(view: View) {
        val intent = Intent(Intent.ACTION_DIAL)
        // The number is taken from the shown text as it is.
        intent.data = Uri.parse("tel:" + findViewById<TextView>(R.id.txt_phone_detail).text)
        startActivity(intent)
    }

    fun onCallEmergencyPressed(view: View) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + findViewById<TextView>(R.id.txt_phoneemergency_detail).text)
        startActivity(intent)
    }

    fun onSendPressed(view: View) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:" + findViewById<TextView>(R.id.txt_mail_detail).text)
        intent.putExtra(Intent.EXTRA_EMAIL, "")
        // The recipient comes from the mailto data, and the subject is fixed text.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Heart2Heart")
        startActivity(intent)
    }

    fun onEditPressed(view: View) {
        val intent = Intent(this, AddVeterinaryActivity::class.java)
        // Sends uniqueId under the same "vetid" key that this screen reads.
        intent.putExtra("vetid", vet?.uniqueId)
        startActivity(intent)
    }


}
