/*
 * Shows the home screen's list of pets, each paired with its stored Bpm records, and hides a
 * splash overlay after a delay. Every onResume reloads all pets and their Bpm lists from the
 * database and sets a fresh PetAdapter, so changes made in PetDetailActivity appear when the user
 * returns. The "Language" value in the shared "CommonPrefs" decides whether the guide arrow is
 * mirrored, and it is also passed to the adapter as a flag. Loading assumes the layout is already
 * inflated, because the view is force-unwrapped.
 */
package com.melretor.restingrespiratoryratenative.controllers.home

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseFragment
import com.melretor.restingrespiratoryratenative.controllers.common.OnPetSelectedListener
import com.melretor.restingrespiratoryratenative.controllers.pets.PetDetailActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.adapter.PetAdapter
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import kotlinx.coroutines.runBlocking

class HomeContentFragment : BaseFragment() {
    private lateinit var viewModel: HomeContentViewModel
    private var petList: List<Pet> = listOf()
    /**
     * Holds one Bpm list per pet, in petList order, and is rebuilt on every load.
     */
    private var dataPoints: ArrayList<List<Bpm>> = ArrayList()
    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_content_fragment, container, false)
    }

    /**
     * Runs each time the screen comes back, so the list is reloaded every time and another
     * splash-hide is scheduled.
     */
    override fun onResume() {
        super.onResume()
        getAllPetInfo()
        hideSplash()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(HomeContentViewModel::class.java)
        // view is non-null here because onCreateView has already inflated the layout, and the
        // version label is filled from a fixed string.
        val version=view!!.findViewById<TextView>(R.id.version_name)
        version.text= getString(R.string.version_name,"7.82")
    }
    private fun hideSplash(){
        // Handler() binds to the calling thread's looper. After 2000 ms the splash is set GONE,
        // and view?. skips this if the fragment's view no longer exists by then.
        Handler().postDelayed({
            view?.findViewById<ConstraintLayout>(R.id.splash_view)?.let {
                it.visibility=View.GONE
            }
        }, 2000)
    }

    fun getAllPetInfo(){
        // runBlocking returns only after the body finishes, so the views below always see the
        // complete lists.
        runBlocking {
            // Without a database the list falls back to empty, and the no-pets hint is shown.
            petList = db?.petDao()?.getAll() ?: listOf()
            dataPoints= arrayListOf()
            for (pet in petList) {
                // A null lookup adds nothing, so dataPoints can end up with fewer entries than
                // petList.
                db?.bpmDao()?.findByPetId(pet.id)?.let {
                    dataPoints.add(it)
                }
            }
            // Mirror the guide arrow for the right-to-left Hebrew layout
            if (requireActivity().getSharedPreferences("CommonPrefs", MODE_PRIVATE).getString("Language", "") == "iw_IL") {
                val rowGuide= view!!.findViewById<ImageView>(R.id.row)
                rowGuide.scaleX=-1F
            }
            // The no-pets text and the guide row are shown together, and only when there are no
            // pets.
            view!!.findViewById<TextView>(R.id.txt_no_pets).visibility=if(petList.isEmpty()) View.VISIBLE else View.GONE
            view!!.findViewById<LinearLayout>(R.id.row_guide).visibility=if(petList.isEmpty()) View.VISIBLE else View.GONE
            // A new adapter is set on every load. Tapping a pet opens its detail screen with the
            // pet id as the "petid" extra, and the last argument is true only for "iw_IL".
            view!!.findViewById<RecyclerView>(R.id.pet_recycler_view).adapter = PetAdapter(petList,dataPoints,object : OnPetSelectedListener{
                override fun onPetSelected(pet: Pet) {
                    startActivity(Intent(context, PetDetailActivity::class.java).putExtra("petid",pet.id))
                }
            },requireActivity().getSharedPreferences("CommonPrefs", MODE_PRIVATE).getString("Language", "") == "iw_IL")
        }
    }

    companion object {
        fun newInstance(): HomeContentFragment {
            return HomeContentFragment()
        }
        val TEXT = "text"
    }
}
