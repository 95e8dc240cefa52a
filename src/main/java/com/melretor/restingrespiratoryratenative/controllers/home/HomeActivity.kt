/*
 * Runs the home screen: a toolbar with a navigation drawer whose items open other screens, a
 * HomeContentFragment in the home_content container, and a first-run terms prompt for Korean
 * system locales. Before the UI is built, onCreate may import records once from a WebView
 * IndexedDB folder. findIonicDB finds log files, readIonicFile flattens each into a list of
 * tokens, and readPets, readVets and readBPMS walk that list as key and value pairs. Pets and vets
 * are inserted first, then pets are read back so BPM entries can take their ids. The ionicread
 * preference, set after a successful parse, stops the import from running again.
 */
package com.melretor.restingrespiratoryratenative.controllers.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.about.AboutActivity
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.controllers.bpmcount.BPMConfigActivity
import com.melretor.restingrespiratoryratenative.controllers.faqs.FaqsActivity
import com.melretor.restingrespiratoryratenative.controllers.language.LanguageActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.AddPetActivity
import com.melretor.restingrespiratoryratenative.controllers.terms.TermsActivity
import com.melretor.restingrespiratoryratenative.controllers.veterinary.VeterinaryActivity
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary
import com.google.android.material.navigation.NavigationView

import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.runBlocking

/**
 * Acts as its own drawer item listener and drawer listener; the drawer callbacks are empty, so
 * only item selection has behaviour here.
 */
class HomeActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener{

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Activity-scoped preferences hold the import flag. If none are returned, onCreate stops
        // right after setting the layout, with no toolbar, drawer or fragment set up.
        val prefs = getPreferences(Context.MODE_PRIVATE) ?: return
        // The import is tried on every launch until readIonicFile stores ionicread as true; an
        // empty folder or a failed parse leaves it false, so it is retried next time.
        if(!prefs.getBoolean("ionicread", false)){
            findIonicDB()
        }
        // Locale is applied after the import and before the getString calls below, so the toolbar,
        // menu titles and header text follow it.
        loadLocale()
        //Add menu icon to toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The toggle ties the drawer to the toolbar's navigation icon; the two string resources
        // are its open and close descriptions for accessibility.
        val toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            toolbar,
            R.string.language,
            R.string.my_pets
        ).also {
            drawer_layout?.addDrawerListener(it)
        }
        // syncState comes after registration so the icon matches the drawer's current open or
        // closed state.
        toggle.syncState()
        navigation_view.setNavigationItemSelectedListener(this)
        val menu = navigation_view.menu
        // Menu titles are set again from resources by position; see setMenuLang.
        setMenuLang(menu)
        drawer_layout?.addDrawerListener(this)

        val header = navigation_view.getHeaderView(0).findViewById<View>(R.id.header_title)
        header.setOnClickListener {
            // header click currently does nothing
        }

        toolbar_title?.text = getString(R.string.my_pets)
        // The action bar title is blanked, and the text shown comes from toolbar_title instead.
        title = ""

        // replace swaps out whatever fragment is already in home_content rather than adding
        // another on top.
        val fragment = HomeContentFragment.newInstance()
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.nav_enter, R.anim.nav_exit)
            .replace(R.id.home_content, fragment)
            .commit()
        // check if T&C should be launched
        checkKoreanTC()
        version.text = "7.82"
    }
    /**
     * Resources.getSystem() gives the device configuration, so this check follows the system
     * locale, not a language picked inside the app; a ko language or a KR country is enough.
     */
    @SuppressLint("DefaultLocale")
    private fun checkKoreanTC(){
        // Shows the terms and conditions on first run when the system locale is Korean
        val country = Resources.getSystem().configuration.locale.country
        val language = Resources.getSystem().configuration.locale.language
        // Only a null or empty isFirstRun value counts as a first run; this method does not write
        // that value, so the prompt appears on each launch while it stays empty.
        val isFirstRun = getLocal("isFirstRun")
        if (isFirstRun.isNullOrEmpty() && (language == "ko" || country == "KR")) {
            showTC()
        }
    }

    fun showTC(){
        // Present terms and conditions
        val intent = Intent(this, TermsActivity::class.java)
        startActivity(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does it fall through to
        // the default handling.
        if (drawer_layout.isDrawerOpen(GravityCompat.START))
            drawer_layout.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    /**
     * Each known item opens its screen on top of this one; any other id opens nothing. The drawer
     * closes in every case, and true marks the item as handled.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.nav_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
            R.id.nav_faq -> {
                startActivity(Intent(this, FaqsActivity::class.java))
            }
            R.id.nav_language -> {
                startActivity(Intent(this, LanguageActivity::class.java))
            }
            R.id.nav_setup_bpm -> {
                startActivity(Intent(this, BPMConfigActivity::class.java))
            }
            R.id.nav_terms -> {
                startActivity(Intent(this, TermsActivity::class.java))
            }
            R.id.nav_veterinary -> {
                startActivity(Intent(this, VeterinaryActivity::class.java))
            }
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Titles are set by index 0 to 5, so the drawer menu needs at least six items in this order:
     * about, BPM setup, veterinary, language, FAQs, terms. A shorter menu throws.
     */
    fun setMenuLang(menu : Menu){
        menu.getItem(0).setTitle(getString(R.string.about))
        menu.getItem(1).setTitle(getString(R.string.bpmssetuptime))
        menu.getItem(2).setTitle(getString(R.string.veterinary))
        menu.getItem(3).setTitle(getString(R.string.language))
        menu.getItem(4).setTitle(getString(R.string.faqs))
        menu.getItem(5).setTitle(getString(R.string.termsandconditions))

    }

    // Add button is at this level
    fun onAddPressed(view: View) {
        // add pet configuration
        val intent = Intent(this@HomeActivity, AddPetActivity::class.java)
        startActivity(intent)
    }

    private fun findIonicDB(){
        try {
            // Only the first entry listed under IndexedDB is searched, and listFiles gives no set
            // order. listFiles returns null for a missing or unreadable folder, which the empty
            // check covers.
            val oldAppWebviewPath = File("/data/data/com.melretor.restingrespiratoryrate/app_webview/IndexedDB/")

            val paths = oldAppWebviewPath.listFiles()
            if(paths.isNullOrEmpty()){
                return
            }
            val blobs = paths[0].listFiles() // data folder
            if(blobs!=null) {
                for (fileBlob in blobs) {
                    // Every file in that entry whose name contains log is parsed on its own, and
                    // each one inserts its records and sets the flag.
                    if (fileBlob.name.contains("log")) {
                        // log file, contains data about the models
                        readIonicFile(fileBlob.path)
                    }
                }
            }
        }catch (ex:Exception){
            // Any failure is printed and dropped, leaving the flag unset.
            ex.printStackTrace()
        }
    }

    private fun readIonicFile(path: String){
        try {
            // The whole file is read into one string; Kotlin's bufferedReader() decodes it as
            // UTF-8.
            val fileText = FileInputStream(File(path)).use { stream ->
                stream.bufferedReader().use { it.readText() }  //convert file into string
            }

            // strip control characters and separators, then split on quotes
                val lines = fileText
                    .replace("\u0000", "")
                    .replace("\u0003", "")
                    .replace(":", "")
                    .replace(",", "")
                    .split("\"")
                // After stripping, quoted strings become alternating tokens: "_petname":"Rex"
                // loses its colon, splits on quotes into empty, _petname, empty, Rex, empty, and
                // dropping blanks leaves _petname then Rex. Each key is thus followed by its
                // value. Colons and commas inside values go too, so a time 10:30:00 becomes
                // 103000.
                val nonBlankLines = ArrayList<String>()
                for (line in lines)
                {
                    if(line.isNotEmpty() && !line.isBlank()){
                        nonBlankLines.add(line)
                    }
                }
            var pets = readPets(nonBlankLines)
            var vets = readVets(nonBlankLines)
            // Inserts block this thread until done. With db null, the ?. calls skip every insert.
            runBlocking {
                for(pet in pets){
                    db?.petDao()?.insert(pet)
                }
                for(vet in vets){
                    db?.veterinaryDao()?.insert(vet)
                }
            }
            // Pets are read back so entries can take the ids stored in the database; getAll
            // returns every stored pet, so names stored before this import can match too. With no
            // pets stored, no BPM entries are read.
            runBlocking {
                val pets = db?.petDao()?.getAll()
                if (pets.isNullOrEmpty()) return@runBlocking
                var bpms = readBPMS(nonBlankLines, pets)
                for(bpm in bpms){
                    db?.bpmDao()?.insert(bpm)
                }
            }

                // The flag is written only when every step above finished without throwing.
                val editor = (getPreferences(Context.MODE_PRIVATE)?:return).edit()
                editor.putBoolean("ionicread", true)
                editor.apply()
        } catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    // pass all the lines into this
    fun readPets(file: ArrayList<String>) : ArrayList<Pet>{
        // Walks the tokens as a small state machine: mbrSelection opens a record, the keys below
        // fill it, and _petname closes and stores it. The counter i tracks the loop position so
        // each value is file[i + 1].
        val pets = ArrayList<Pet>()
        try {
            var currentPet = Pet(0,"","","","","","","","","","","","")
            var inRecord = false
            var i=0
            for(line in file){
                if(line=="mbrSelection"){
                    currentPet = Pet(0,"","","","","","","","","","","","")

                    // The token after mbrSelection picks the unit: 1 gives %, any other value
                    // gives bpm.
                    if(file[i+1]=="1"){
                        currentPet.breathingLimit="%"
                    }
                    else{
                        currentPet.breathingLimit="bpm" //bpm
                    }
                    inRecord = true
                }
                else if(line=="percentage" && inRecord){
                    currentPet.percentRateLimit = file[i + 1] // This is what we care about
                }
                else if(line.contains("_petimage") && inRecord) {
                    currentPet.photo = file[i + 1].replace("[file//", "") // I care about the image
                }
                else if(line.contains("_petname") && inRecord) {
                    currentPet.name = file[i + 1]
                    currentPet.rateLimit = "30"
                    currentPet.maxRate = "30"

                    // we finally have the name, add to the list
                    inRecord=false
                    // Pets are deduplicated by name; the first record with a name is kept and
                    // later ones are dropped.
                    var exists = false
                    for(pet in pets){
                        if(pet.name == currentPet.name){
                            exists = true
                        }
                    }
                    if(!exists){
                        pets.add(currentPet);
                    }
                }

                i++
            }
        } catch (ex:Exception){
            // A key that is the last token makes file[i + 1] throw; the catch still returns the
            // pets gathered so far.
            ex.printStackTrace()
        }
        return pets
    }

    // Very similar to reading pets
    fun readVets(file: ArrayList<String>) : ArrayList<Veterinary>{
        val vets = ArrayList<Veterinary>()
        try {
            // _vetid opens a record and _email closes it. A record with no _email is never added,
            // and a second _vetid before _email discards the partial record.
            var currentVet = Veterinary(0,"","","","","","","","","")
            var inRecord = false
            var i=0

            for(line in file){
                if(line=="_vetid"){
                    currentVet = Veterinary(0,"","","","","","","","","")
                    inRecord=true
                }
                if(line=="_clinic_name" && inRecord){
                    currentVet.name = file[i+1]
                }
                if(line=="_address" && inRecord){
                    currentVet.address = file[i+1]
                }
                if(line=="_city" && inRecord){
                    currentVet.city = file[i+1]
                }
                if(line=="_state" && inRecord){
                    currentVet.province = file[i+1]
                }
                if(line=="_type" && inRecord){
                    currentVet.practice = file[i+1]
                }
                if(line=="_phone" && inRecord){
                    currentVet.telephone = file[i+1]
                }
                if(line=="_phone_emergency" && inRecord){
                    currentVet.emergencyPhone = file[i+1]
                }
                if(line=="_zip" && inRecord){
                    currentVet.postcode = file[i+1]
                }
                if(line=="_email" && inRecord){
                    currentVet.email = file[i+1]
                    inRecord=false
                    // Vets are deduplicated by clinic name, first record kept.
                    var exists = false
                    for(vet in vets){
                        if(vet.name==currentVet.name){
                            exists=true
                        }
                    }
                    if(!exists) {
                        vets.add(currentVet)
                    }
                }
                i++
            }

        } catch (ex:Exception){
            ex.printStackTrace()
        }
        return vets
    }

    // When list of pets has been read, read BPMs in file, associate them with correct pet id
    fun readBPMS(file: ArrayList<String>, pets: List<Pet>) : ArrayList<Bpm>{
        // Entries gather in petBpms until a _petname token names their owner, so a pet's readings
        // must come before its name in the token list.
        val bpms = ArrayList<Bpm>()
        try {
            var petBpms = ArrayList<Bpm>() // resets for every old pet
            var i = 0
            for (line in file) {
                if (line.contains("_bpmnative")) {
                    val bpm = Bpm(0, "", "", "", "", 0)
                    // The token before the key is the description unless it is a _text key. At
                    // index 0 this read is out of range, and the catch returns what was gathered.
                    if (!file[i - 1].contains("_text")) {
                        bpm.descrip = file[i - 1]
                    }
                    // Values starting with E hold the reading and the date: the text before the
                    // first - is the rate once E is dropped, and the text after it the date. For
                    // E24-<weekday> <month> <day> <year> <time> the rate is 24.
                    if (file[i + 1].isNotEmpty() && file[i + 1].first() == 'E') {
                        val dateParts = file[i + 1].split("-")
                        if (dateParts.isNotEmpty()) {
                            bpm.bpm = dateParts[0].replace("E", "").trim()
                        }
                        if (dateParts.size > 1) {
                            val formatter = SimpleDateFormat("EEE MMM dd yyyy", Locale.ENGLISH)
                            val cal: Calendar = Calendar.getInstance()

                            // Text from ( on is dropped; the rest is split on spaces into weekday,
                            // month, day, year and time, tokens 0 to 4.
                            val timezone: List<String> = dateParts[1].split("(")
                            if (timezone.isNotEmpty()) {
                                val dateTokens: List<String> = timezone[0].split(" ")

                                // With four or fewer tokens the calendar keeps the current time,
                                // and that time is formatted into both date fields.
                                if (dateTokens.size > 4) {
                                    // A parse failure throws to the outer catch and ends the whole
                                    // scan.
                                    cal.time = formatter.parse(dateTokens[0] + " " + dateTokens[1] + " " + dateTokens[2] + " " + dateTokens[3])
                                    // hours and minutes come from the fifth token
                                    val hourAndMinute = dateTokens[4]
                                    // Colons were removed earlier, so a time 14:05:00 arrives as
                                    // 140500; the first two characters are set as the hour and the
                                    // next two as the minute. Other lengths leave the midnight
                                    // time from parsing.
                                    if (hourAndMinute.length == 6) {
                                        val hour = hourAndMinute[0].toString() + hourAndMinute[1].toString()
                                        val minute = hourAndMinute[2].toString() + hourAndMinute[3].toString()

                                        try {
                                            cal.set(Calendar.HOUR, hour.toInt())
                                            cal.set(Calendar.MINUTE, minute.toInt())
                                        } catch (exp: Exception) {
                                            exp.printStackTrace()
                                        }
                                    }
                                }
                                bpm.date = formatLongDate(cal)
                                bpm.dateChart = formatDate(cal)
                            }
                        }
                    }
                    // Entries with no E value are still kept, with empty rate and date.
                    petBpms.add(bpm)
                } else if (line.contains("_petname")) { // it is now associated with a pet's model
                    // Pending entries take the id of each stored pet with this name; an entry is
                    // dropped when one already kept has the same date and rate. With no matching
                    // pet, the reset below discards them.
                    val petname = file[i + 1]
                    for (p in pets) {
                        if (p.name == petname) { // found correct pet
                            for (entry in petBpms) {
                                entry.petId = p.id
                                var exists = false
                                for (b in bpms) {
                                    if (b.date == entry.date && b.bpm == entry.bpm) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    bpms.add(entry)
                                }
                            }
                        }
                    }
                    // reset entire list once it has been applied
                    petBpms = ArrayList<Bpm>()
                }
                i++
            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
        return bpms
    }

    private fun formatDate(date: Calendar): String {
        // Gives a short chart label: abbreviated month and unpadded day, with the month name in
        // the default locale.
        return SimpleDateFormat("MMM d").format(date.time)
    }

    private fun formatLongDate(date: Calendar): String {
        var longDateFormat = "yyyy"
        // The pattern becomes yyyy. MMM d, HH:mm when isHungary is set and yyyy, MMM d, HH:mm
        // otherwise; HH is a 24-hour clock and month names follow the default locale.
        if (isHungary) longDateFormat += "."
        else longDateFormat += ","

        longDateFormat += " MMM d, HH:mm"
        return SimpleDateFormat(longDateFormat).format(date.time)
    }

    /**
     * DrawerLayout.DrawerListener requires these callbacks; they do nothing here.
     */
    override fun onDrawerSlide(view: View, slideOffset: Float) {

    }
    override fun onDrawerOpened(view: View) {

    }
    override fun onDrawerClosed(view: View) {

    }
    override fun onDrawerStateChanged(newState: Int) {

    }
}
