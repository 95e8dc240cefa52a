/*
 * Checks the home screen under Robolectric: launch and splash, the version texts, the drawer's six
 * entries, the pet list reloading and opening a pet, and the import of an older app's records. The
 * import tests feed readPets, readVets and readBPMS a token list built from a sample log, so
 * parsing is tested without the older app's data on the device. Stored pets appear on the home
 * list only when a home screen loads them on creation or resume.
 */
package com.melretor.restingrespiratoryratenative

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import com.melretor.restingrespiratoryratenative.controllers.about.AboutActivity
import com.melretor.restingrespiratoryratenative.controllers.bpmcount.BPMConfigActivity
import com.melretor.restingrespiratoryratenative.controllers.faqs.FaqsActivity
import com.melretor.restingrespiratoryratenative.controllers.home.HomeActivity
import com.melretor.restingrespiratoryratenative.controllers.language.LanguageActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.PetDetailActivity
import com.melretor.restingrespiratoryratenative.controllers.terms.TermsActivity
import com.melretor.restingrespiratoryratenative.controllers.veterinary.VeterinaryActivity
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    // The older app's log as readIonicFile sees it: colons and commas dropped, split on the quotes.
    private val log = """
        "mbrSelection":"1","percentage":"25","_petimage":"[file:///pics/rex.jpg","_petname":"Rex",
        "mbrSelection":"0","_petname":"Lola","mbrSelection":"1","percentage":"40","_petname":"Rex",
        "_vetid":"7","_clinic_name":"Paws","_address":"Main St 1","_city":"Lyon","_state":"Rhone","_type":"Small",
        "_phone":"111","_phone_emergency":"999","_zip":"69001","_email":"a@paws.fr",
        "_text":"Calm sleep","_bpmnative":"E24-Mon Mar 04 2024 10:30:00 GMT+0100 (CET)","_petname":"Rex",
        "_text":"","_bpmnative":"E18-Tue Mar 05 2024 21:05:00 GMT+0100 (CET)","_petname":"Lola",
        "_text":"","_bpmnative":"E50-Wed Mar 06 2024 08:00:00 GMT+0100 (CET)","_petname":"Ghost"
    """
    /**
     * Removing colons and commas, splitting on quotes and dropping blanks gives alternating keys
     * and values: mbrSelection, 1, percentage, 25, _petimage, [file///pics/rex.jpg and so on.
     * Colons inside values go too, so 10:30:00 becomes 103000. An empty value such as "_text":""
     * vanishes, leaving _text followed directly by the next key.
     */
    private val tokens = ArrayList(log.replace(":", "").replace(",", "").split("\"").filter { it.isNotBlank() })

    @Test
    fun job1_startShowsTitleEmptyListSplashAndVersion() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The manifest's launcher entry must resolve to HomeActivity, or the app would open
        // somewhere else.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        assertEquals("My pets", home.findViewById<TextView>(R.id.toolbar_title).text)
        // The version appears twice: bare in the version view and with a label in version_name.
        assertEquals("7.82", home.findViewById<TextView>(R.id.version).text)
        assertEquals("Version 7.82", home.findViewById<TextView>(R.id.version_name).text)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.txt_no_pets).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.row_guide).visibility)
        val splash = home.findViewById<View>(R.id.splash_view)
        assertEquals(View.VISIBLE, splash.visibility)
        // The splash starts visible and is hidden once two seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun job2_drawerListsSixEntriesEachOpeningItsScreen() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        val nav = home.findViewById<NavigationView>(R.id.navigation_view)
        val titles = listOf("About", "BPM setup time", "Veterinary", "Language", "FAQs", "Terms and conditions")
        assertEquals(titles, (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        val screens = listOf(AboutActivity::class.java, BPMConfigActivity::class.java, VeterinaryActivity::class.java,
            LanguageActivity::class.java, FaqsActivity::class.java, TermsActivity::class.java)
        for ((title, screen) in titles.zip(screens)) {
            // Opening without animation puts the drawer in its open state at once, so the menu
            // rows are findable right away.
            drawer.openDrawer(GravityCompat.START, false)
            val found = ArrayList<View>()
            nav.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT)
            (found.single().parent as View).performClick()
            val next = shadowOf(home).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            // Each target screen is also created from the intent it received, so its layout must
            // inflate without error.
            Robolectric.buildActivity(screen, next).setup()
        }
        // back with the drawer open closes the drawer, it does not leave the app
        drawer.openDrawer(GravityCompat.START, false)
        @Suppress("DEPRECATION") home.onBackPressed()
        assertFalse(home.isFinishing)
    }

    @Test
    fun job3_importedPetsVetsAndReadingsReachTheHomeList() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // no older app on this device: nothing is imported and the once-only flag stays unset
        assertFalse(home.getPreferences(Context.MODE_PRIVATE).getBoolean("ionicread", false))
        val db = home.db!!
        runBlocking {
            assertEquals(0, db.petDao().getAll().size)
            // as readIonicFile stores them
            home.readPets(tokens).forEach { db.petDao().insert(it) }
            home.readVets(tokens).forEach { db.veterinaryDao().insert(it) }
            // Readings are matched to pets by name, so the pets are inserted first and then read
            // back with their database ids.
            home.readBPMS(tokens, db.petDao().getAll()).forEach { db.bpmDao().insert(it) }
            assertEquals(listOf("Paws"), db.veterinaryDao().getAll().map { it.name })
        }
        // A fresh home screen loads from the database, and idling the looper lets the loaded list
        // reach the recycler view.
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = again.findViewById<RecyclerView>(R.id.pet_recycler_view)
        // Rex appears once even though the log lists him twice, and Lola follows.
        assertEquals(listOf("Rex", "Lola"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.item_pet_name).text.toString() })
        // Rex: average 24 plus 25 % -> 30
        assertEquals("Maximum rate 30 BPM", list.getChildAt(0).findViewById<TextView>(R.id.item_pet_rate).text.toString())
        assertEquals(View.GONE, again.findViewById<View>(R.id.txt_no_pets).visibility)
    }

    @Test
    fun readPetsVetsAndReadingsOfTheOlderLog() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val pets = home.readPets(tokens)
        // Rex's second record is a repeat and is skipped
        assertEquals(listOf("Rex", "Lola"), pets.map { it.name })
        // percent mode; a fixed limit is "bpm", as AddPetActivity, PetAdapter and PetDetailActivity read it
        assertEquals(listOf("%", "bpm"), pets.map { it.breathingLimit })
        assertEquals(listOf("25", ""), pets.map { it.percentRateLimit })
        assertEquals(listOf("30", "30"), pets.map { it.rateLimit })
        // The file url loses its colon in tokenising, and readPets reduces [file///pics/rex.jpg to
        // the plain path /pics/rex.jpg.
        assertEquals("/pics/rex.jpg", pets[0].photo)
        val vet = home.readVets(tokens).single()
        assertEquals(listOf("Paws", "Main St 1", "Lyon", "Rhone", "Small", "111", "999", "69001", "a@paws.fr"),
            with(vet) { listOf(name, address, city, province, practice, telephone, emergencyPhone, postcode, email) })

        // Ids are set by hand as the database would assign them, Rex 1 and Lola 2, because
        // readBPMS copies the id of the pet whose name matches.
        pets.forEachIndexed { i, pet -> pet.id = i + 1 }
        val bpms = home.readBPMS(tokens, pets)
        // the reading of Ghost, a pet not in the list, is dropped
        assertEquals(listOf("24", "18"), bpms.map { it.bpm })
        assertEquals(listOf(1, 2), bpms.map { it.petId })
        assertEquals(listOf("Calm sleep", ""), bpms.map { it.descrip })
        // The token Mon Mar 04 2024 103000 becomes "2024, Mar 4, 10:30", and the chart keeps only
        // the month and day.
        assertEquals(listOf("2024, Mar 4, 10:30", "2024, Mar 5, 21:05"), bpms.map { it.date })
        assertEquals(listOf("Mar 4", "Mar 5"), bpms.map { it.dateChart })
        home.saveLocale("hu_HU")
        // saveLocale writes "hu_HU" under "Language", which readBPMS reads on each call, so the
        // same reading is dated "2024. Mar 4, 10:30" with a full stop after the year.
        assertEquals("2024. Mar 4, 10:30", home.readBPMS(tokens, pets)[0].date)
    }

    @Test
    fun petListReloadsOnResumeAndATapOpensThePetDetail() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // The pet is stored while the screen is already running, so it shows only after the resume
        // below reloads the list.
        runBlocking { home.db!!.petDao().insert(Pet(0, "bpm", name = "Rex", percentRateLimit = "", photo = "dog", rateLimit = "32")) }
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.txt_no_pets).visibility)
        // The guide row disappears together with the empty-list text once any pet exists.
        assertEquals(View.GONE, home.findViewById<View>(R.id.row_guide).visibility)
        val row = home.findViewById<RecyclerView>(R.id.pet_recycler_view).getChildAt(0)
        assertEquals("Rex", row.findViewById<TextView>(R.id.item_pet_name).text.toString())
        row.performClick()
        val detail = shadowOf(home).nextStartedActivity
        assertEquals(PetDetailActivity::class.java.name, detail.component!!.className)
        // The only stored pet has id 1, and tapping its row passes that id under "petid" to the
        // detail screen.
        assertEquals(1, detail.getIntExtra("petid", -1))
    }
}
