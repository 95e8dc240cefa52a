/*
 * Robolectric tests for vets: linking and unlinking vets on a pet, the sorted vet list and its row
 * binding, the add, edit and delete form with its validation order, the Thai form layout, and the
 * vet detail screen with the intents it sends. Each test writes rows straight through the DAOs of
 * BaseActivity.database, opens activities with the open helpers, and checks both the views and
 * what the DAOs read back. A pet's vets are one string of vet ids joined by "|", written with a
 * leading "|" as vets are added. Started activities are never run; next takes the intent an
 * activity started, and the test opens the target itself when it needs the next screen.
 */
package com.melretor.restingrespiratoryratenative

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.controllers.common.OnVetSelectedListener
import com.melretor.restingrespiratoryratenative.controllers.pets.MyCallback
import com.melretor.restingrespiratoryratenative.controllers.pets.PetDetailActivity
import com.melretor.restingrespiratoryratenative.controllers.veterinary.AddVeterinaryActivity
import com.melretor.restingrespiratoryratenative.controllers.veterinary.VeterinaryActivity
import com.melretor.restingrespiratoryratenative.controllers.veterinary.VeterinaryDetailActivity
import com.melretor.restingrespiratoryratenative.controllers.veterinary.adapter.VetAdapter
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use asks BaseActivity.database again; the !! fails the test if it gives
     * null.
     */
    private val db get() = BaseActivity.database(app)!!

    private fun addVet(id: Int, name: String, address: String = "1 Road", practice: String = "$name Clinic") = runBlocking {
        db.veterinaryDao().insert(Veterinary(id, address, "Town", "$name@vets.org", name, "123", practice, "Prov", "11112222", "99998888"))
    }
    /**
     * Inserts with id 0 and finds the generated id by name, taking the first pet with that name.
     */
    private fun addPet(name: String, vets: String, limit: String = "bpm"): Int = runBlocking {
        db.petDao().insert(Pet(0, breathingLimit = limit, name = name, percentRateLimit = "20", photo = "dog", rateLimit = "30", veterinaries = vets))
        db.petDao().getAll().first { it.name == name }.id
    }
    /**
     * Reads the pet's vets string, such as "|12|1".
     */
    private fun vetsOf(petId: Int) = runBlocking { db.petDao().findById(petId).veterinaries }

    /**
     * Runs the activity through setup, which creates, starts and resumes it with the given intent.
     */
    private inline fun <reified T : Activity> open(intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(T::class.java, intent).setup()
    /**
     * Builds an intent for T from name and value pairs: an Int goes in as an int extra and any
     * other value is cast to Boolean, so a String value would throw ClassCastException.
     */
    private inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>) =
        open<T>(Intent(app, T::class.java).apply { extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v as Boolean) } })
    /**
     * nextStartedActivity removes the intent it returns, so successive calls give started
     * activities in order, then null.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun rows(a: Activity, id: Int): List<View> {
        // Idles the main looper so queued adapter updates and layout finish; only rows laid out as
        // children are returned.
        shadowOf(Looper.getMainLooper()).idle()
        val rv = a.findViewById<RecyclerView>(id)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    private fun title(row: View) = row.findViewById<TextView>(R.id.vet_title).text.toString()
    private fun petVetRows(a: Activity) = rows(a, R.id.pet_detail_veterinary_recycler_view)

    /** The swipe of a pet's vet row, as the ItemTouchHelper set up by PetDetailActivity reports it. */
    private fun swipe(a: PetDetailActivity, position: Int) {
        // Listing the rows idles the looper so the view holder at the position exists.
        petVetRows(a)
        val holder = a.findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).findViewHolderForAdapterPosition(position)!!
        // A MyCallback built for this activity is handed the swipe directly, so no touch gesture
        // is simulated.
        MyCallback(a, a.getDrawable(R.drawable.ic_baseline_delete_24)!!).onSwiped(holder, ItemTouchHelper.LEFT)
    }
    private fun answer(which: Int) {
        // Presses a button of the newest alert dialog, then idles so the work of the click runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun job9_linkAVetToThePet_listIt_openIt_unlinkIt() {
        addVet(5, "Ann")
        val petId = addPet("Rex", "")
        val detail = open<PetDetailActivity>("petid" to petId)
        detail.get().findViewById<View>(R.id.pet_detail_add_vet_btn).performClick()
        val pick = open<VeterinaryActivity>(next(detail.get())).get()
        // The picker is opened with the exact intent the detail started; tapping its only row must
        // link the vet and finish the picker.
        rows(pick, R.id.veterinary_recycler_view).single().performClick()
        assertTrue(pick.isFinishing)
        // Linking to an empty string gives "|5", the id after a leading separator.
        assertEquals("|5", vetsOf(petId))

        detail.pause().resume()
        val row = petVetRows(detail.get()).single()
        assertEquals("Ann", title(row))
        row.performClick()
        val vetScreen = next(detail.get())
        assertEquals(VeterinaryDetailActivity::class.java.name, vetScreen.component!!.className)
        // The row opens the vet's detail with the vet id in the vetid extra.
        assertEquals(5, vetScreen.getIntExtra("vetid", -1))

        // Swiping asks for confirmation; the positive answer unlinks the vet, leaving an empty
        // string and hiding the list.
        swipe(detail.get(), 0)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", vetsOf(petId))
        assertEquals(View.GONE, detail.get().findViewById<View>(R.id.pet_detail_veterinary_recycler_view).visibility)
    }

    @Test
    fun linkAndUnlink_compareWholeIds_keepTheOthers_refusingKeepsTheLink() {
        // Ids 1 and 12 share a digit, so linking 1 to a pet holding "|12" tests that ids are
        // compared whole.
        addVet(1, "One", "1 A"); addVet(12, "Twelve", "2 B"); addVet(3, "Three", "3 C")
        val petId = addPet("Rex", "|12")
        fun pick(name: String) {
            val a = open<VeterinaryActivity>("isAddToPetMode" to true, "petid" to petId).get()
            rows(a, R.id.veterinary_recycler_view).first { title(it) == name }.performClick()
            assertTrue(a.isFinishing)
        }
        pick("One")
        // One, id 1, is appended: "|12" becomes "|12|1".
        assertEquals("|12|1", vetsOf(petId))
        pick("Twelve")
        pick("Three")
        // Twelve is already linked and changes nothing; Three, id 3, is appended.
        assertEquals("|12|1|3", vetsOf(petId))

        val detail = open<PetDetailActivity>("petid" to petId).get()
        // Rows follow the order of ids in the string, not the order of vet ids.
        assertEquals(listOf("Twelve", "One", "Three"), petVetRows(detail).map(::title))
        swipe(detail, 1)
        // Position 1 is One; refusing must leave the string as it was.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("|12|1|3", vetsOf(petId))
        swipe(detail, 1)
        answer(DialogInterface.BUTTON_POSITIVE)
        // Accepting removes only id 1, and the rewritten string has no leading separator: "12|3".
        assertEquals("12|3", vetsOf(petId))
        assertEquals(listOf("Twelve", "Three"), petVetRows(detail).map(::title))
    }

    @Test
    fun job16_vetListSortedOrEmpty_tapOpensDetail_addOpensForm() {
        val list = open<VeterinaryActivity>()
        // With no vets the empty message shows.
        assertEquals(View.VISIBLE, list.get().findViewById<View>(R.id.txt_no_vets).visibility)
        addVet(1, "Bea", "2 Elm"); addVet(2, "Al", "2 Elm"); addVet(3, "Cy", "1 Oak")
        list.pause().resume()
        assertEquals(View.GONE, list.get().findViewById<View>(R.id.txt_no_vets).visibility)
        val rows = rows(list.get(), R.id.veterinary_recycler_view)
        // The expected order fits a sort by address, then name: Cy at "1 Oak", then Al and Bea,
        // both at "2 Elm".
        assertEquals(listOf("Cy", "Al", "Bea"), rows.map(::title))
        // The second line joins address, town and postcode as "1 Oak, Town 123".
        assertEquals("1 Oak, Town 123", rows[0].findViewById<TextView>(R.id.vetline2).text.toString())
        // A row first bound to a vet with no address, postcode or phone shows them again when recycled for Cy.
        val rv = list.get().findViewById<RecyclerView>(R.id.veterinary_recycler_view)
        // The adapter is built by hand so one holder can be bound first to Di, whose address,
        // postcode and phone are empty, then to Cy, read from the database.
        val adapter = VetAdapter(listOf(Veterinary(4, "", "", "", "Di", "", "", "", "", ""), runBlocking { db.veterinaryDao().findById(3) }),
            object : OnVetSelectedListener { override fun onVetSelected(vet: Veterinary) {} }, false, false)
        val holder = adapter.onCreateViewHolder(rv, 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(listOf(View.GONE, View.GONE), listOf(holder.binding.vetline2.visibility, holder.binding.line3layout.visibility))
        adapter.onBindViewHolder(holder, 1)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(holder.binding.vetline2.visibility, holder.binding.line3layout.visibility))

        rows[0].performClick()
        // The first row is Cy, id 3.
        val detail = next(list.get())
        assertEquals(VeterinaryDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(3, detail.getIntExtra("vetid", -1))
        list.get().findViewById<View>(R.id.veterinary_add_btn).performClick()
        val form = next(list.get())
        assertEquals(AddVeterinaryActivity::class.java.name, form.component!!.className)
        // The add button sends no vetid, so the default -1 comes back.
        assertEquals(-1, form.getIntExtra("vetid", -1))
    }

    private fun set(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)
    /**
     * Fills every field except the emergency phone with values that pass validation.
     */
    private fun fill(a: Activity) {
        set(a, R.id.txt_veterinarian_name, "Ann"); set(a, R.id.txt_practice_name, "Paws")
        set(a, R.id.txt_street_name, "1 Road"); set(a, R.id.txt_city_name, "Town")
        set(a, R.id.txt_province_name, "Prov"); set(a, R.id.txt_pc_name, "123")
        set(a, R.id.txt_phonet_name, "11112222"); set(a, R.id.txt_email_name, "ann@vets.org")
    }

    @Test
    fun job17_addEditAndDeleteAVet() {
        val add = open<AddVeterinaryActivity>().get()
        fill(add)
        add.findViewById<View>(R.id.button).performClick()
        assertTrue(add.isFinishing)
        // The id is read back because the database assigns it.
        val id = runBlocking { db.veterinaryDao().getAll() }.single().uniqueId
        // The blank emergency phone is stored as an empty string.
        assertEquals(Veterinary(id, "1 Road", "Town", "ann@vets.org", "Ann", "123", "Paws", "Prov", "11112222", ""),
            runBlocking { db.veterinaryDao().findById(id) })

        val detail = open<VeterinaryDetailActivity>("vetid" to id)
        detail.get().findViewById<View>(R.id.vet_detail_edit_btn).performClick()
        // This intent is kept and reused below to open the form twice, once to edit and once to
        // delete.
        val editIntent = next(detail.get())
        val edit = open<AddVeterinaryActivity>(editIntent).get()
        // Opened with a vetid, the form shows the edit title, the edit button label and the stored
        // city.
        assertEquals(listOf("Edit veterinary", "Edit", "Town"), listOf(R.id.toolbar_title, R.id.button, R.id.txt_city_name).map { text(edit, it) })
        set(edit, R.id.txt_city_name, "Ville")
        edit.findViewById<View>(R.id.button).performClick()
        assertTrue(edit.isFinishing)
        detail.pause().resume()
        // The street line joins address, city and province with spaces.
        assertEquals("1 Road Ville Prov", text(detail.get(), R.id.txt_street_detail))

        val delete = open<AddVeterinaryActivity>(editIntent).get()
        delete.findViewById<View>(R.id.veterinary_delete_btn).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(delete.isFinishing)
        assertEquals(emptyList<Veterinary>(), runBlocking { db.veterinaryDao().getAll() })
        detail.pause().resume()
        // Once the vet is deleted, resuming its detail screen makes it finish.
        assertTrue(detail.get().isFinishing)
    }

    @Test
    fun saveVet_reportsTheFirstFailingRuleInOrder_thenSaves() {
        val a = open<AddVeterinaryActivity>().get()
        fun save(): String? {
            a.findViewById<View>(R.id.button).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        set(a, R.id.txt_practice_name, "   ")
        // A field of spaces counts as empty for a required field.
        assertEquals("Practice name - This field is required", save())
        set(a, R.id.txt_practice_name, "Paws"); set(a, R.id.txt_phonet_name, "1234567")
        // Seven digits fail the 8-digit rule.
        assertEquals("Telephone - Enter at least 8 digits", save())
        set(a, R.id.txt_phonet_name, "12345678"); set(a, R.id.txt_phonetemergency_name, " 12 ")
        // The emergency phone is optional, but a value that is given is checked: " 12 " fails for
        // having fewer than 8 digits.
        assertEquals("Emergency phone - Enter at least 8 digits", save())
        set(a, R.id.txt_phonetemergency_name, ""); set(a, R.id.txt_email_name, "ann.vets.org")
        // A value without "@" fails the email check; once email is empty it passes, and the next
        // rule is the vet's name.
        assertEquals("Email - Incorrect format", save())
        set(a, R.id.txt_email_name, "")
        assertEquals("Name of the veterinarian - This field is required", save())
        set(a, R.id.txt_veterinarian_name, "Ann")
        assertEquals("City - This field is required", save())
        set(a, R.id.txt_city_name, "Town")
        assertEquals("Address - This field is required", save())
        set(a, R.id.txt_street_name, "1 Road")
        assertEquals("Postal code - This field is required", save())
        set(a, R.id.txt_pc_name, "123")
        assertEquals("Province - This field is required", save())
        assertFalse(a.isFinishing)
        set(a, R.id.txt_province_name, "Prov")
        save()
        assertTrue(a.isFinishing)
        // The empty optional email and emergency phone are stored as empty strings.
        assertEquals(listOf("12345678", "", ""), runBlocking { db.veterinaryDao().getAll() }.single().let { listOf(it.telephone, it.emergencyPhone, it.email) })
    }

    @Test
    fun thai_usesItsOwnFormLayout_andShowsThePracticeFirst() {
        // The language is read from CommonPrefs under "Language"; commit writes it before the
        // activity is built.
        app.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit().putString("Language", "th").commit()
        val add = open<AddVeterinaryActivity>().get()
        val practice = add.findViewById<View>(R.id.txt_practice_name)
        val form = practice.parent as ViewGroup
        // In the Thai layout the practice field comes before the vet's name in the same parent.
        assertTrue(form.indexOfChild(practice) < form.indexOfChild(add.findViewById(R.id.txt_veterinarian_name)))
        fill(add)
        add.findViewById<View>(R.id.button).performClick()
        assertTrue(add.isFinishing)

        val row = rows(open<VeterinaryActivity>().get(), R.id.veterinary_recycler_view).single()
        // In the Thai list row the practice is the title and the vet's name follows the town on
        // the second line.
        assertEquals(listOf("Paws", "1 Road", "Town, Ann", "123"),
            listOf(R.id.vet_title, R.id.vetline1, R.id.vetline2, R.id.vetline31).map { row.findViewById<TextView>(it).text.toString() })
        val id = runBlocking { db.veterinaryDao().getAll() }.single().uniqueId
        // The Thai detail toolbar shows the practice, not the vet's name.
        assertEquals("Paws", text(open<VeterinaryDetailActivity>("vetid" to id).get(), R.id.vet_toolbar_title))
    }

    @Test
    fun job18_vetDetailShowsFieldsAndItsPets_andSendsEachIntent() {
        addVet(1, "Ann"); addVet(12, "Ben")
        // Rex links only Ben, so Ann's detail must list Luna alone.
        addPet("Rex", "|12")
        val luna = addPet("Luna", "|12|1", "%")
        // Two readings, 24 and 32, are added for Luna.
        runBlocking { listOf("24", "32").forEach { db.bpmDao().insert(Bpm(0, "d", "Mar 4", it, "", luna)) } }
        val screen = open<VeterinaryDetailActivity>("vetid" to 1)
        val a = screen.get()
        assertEquals(listOf("Ann", "1 Road Town Prov", "11112222", "99998888", "Ann@vets.org"),
            listOf(R.id.vet_toolbar_title, R.id.txt_street_detail, R.id.txt_phone_detail, R.id.txt_phoneemergency_detail, R.id.txt_mail_detail).map { text(a, it) })
        val pets = rows(a, R.id.veterinary_detail_pet_recycler_view)
        assertEquals(listOf("Luna"), pets.map { it.findViewById<TextView>(R.id.item_pet_name).text.toString() })
        pets[0].performClick()
        val pet = next(a)
        assertEquals(PetDetailActivity::class.java.name, pet.component!!.className)
        assertEquals(luna, pet.getIntExtra("petid", -1))
        screen.pause().resume()
        assertEquals("Maximum rate 33 BPM", rows(a, R.id.veterinary_detail_pet_recycler_view)[0].findViewById<TextView>(R.id.item_pet_rate).text.toString())

        // Clicks the view and returns the intent it started.
        fun press(id: Int): Intent { a.findViewById<View>(id).performClick(); return next(a) }
        val map = press(R.id.txt_street_detail)
        // The address becomes a geo query with spaces encoded as %20, and the intent is bound to
        // the Google Maps package.
        assertEquals(listOf(Intent.ACTION_VIEW, "geo:0,0?q=1%20Road%20Town%20Prov", "com.google.android.apps.maps"), listOf(map.action, map.dataString, map.`package`))
        val call = press(R.id.txt_phone_detail)
        // A phone tap dials rather than calls, with a tel uri.
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:11112222"), listOf(call.action, call.dataString))
        assertEquals("tel:99998888", press(R.id.txt_phoneemergency_detail).dataString)
        val mail = press(R.id.txt_mail_detail)
        // Email uses SENDTO with a mailto uri and the subject "Heart2Heart".
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:Ann@vets.org", "Heart2Heart"), listOf(mail.action, mail.dataString, mail.getStringExtra(Intent.EXTRA_SUBJECT)))
        val edit = press(R.id.vet_detail_edit_btn)
        assertEquals(AddVeterinaryActivity::class.java.name, edit.component!!.className)
        assertEquals(1, edit.getIntExtra("vetid", -1))
    }
}
