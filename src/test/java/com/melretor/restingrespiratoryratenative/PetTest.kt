/*
 * Tests adding, editing and deleting pets, the pet photo taken by camera or picked from the
 * gallery, the pet info page and the maximum rate in the home list. PetScreens holds what these
 * tests share with the detail and reminder tests. It writes pets and readings straight into the
 * database returned by BaseActivity.database, builds screens under Robolectric, and follows a
 * started intent into the next activity. A test usually seeds the database, opens a screen, clicks
 * through it and then reads the database back with runBlocking DAO calls. Dialog listeners and
 * Glide results arrive through the main looper, so the helpers drain or poll it before any result
 * is checked.
 */
package com.melretor.restingrespiratoryratenative

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.controllers.home.HomeActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.AddPetActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.PetDetailActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.PetInfoActivity
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Helpers of PetTest, PetDetailTest and ReminderShareTest. */
abstract class PetScreens {
    /**
     * This is a getter, so each use asks for the current test's application rather than keeping
     * one from an earlier test.
     */
    val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The database is fetched from the current application on each use, and the non-null assertion
     * fails at once if none is returned.
     */
    val db get() = BaseActivity.database(app)!!

    fun addPet(name: String, mode: String = "bpm", rate: String = "30", percent: String = "", vets: String = ""): Pet =
        runBlocking {
            // The pet is inserted with id 0 and always with the "dog" photo.
            db.petDao().insert(Pet(0, mode, name = name, percentRateLimit = percent, photo = "dog", rateLimit = rate, veterinaries = vets))
            // Reading back the last row of getAll returns the pet together with the id the
            // database assigned to it, provided the new pet sorts last.
            db.petDao().getAll().last()
        }

    /** Readings newest first: dateChart falls by one day each, as findByPetId sorts it. */
    fun addReadings(pet: Pet, vararg bpm: Int) = runBlocking {
        bpm.forEachIndexed { i, b ->
            val day = "%02d".format(bpm.size - i)
            // Every reading is dated at 10:00 in March 2024 and has an empty description.
            db.bpmDao().insert(Bpm(0, "2024, Mar $day, 10:00", "Mar $day", "$b", "", pet.id))
        }
    }

    /**
     * The launcher intent of the package starts home as the system launcher would.
     */
    fun openHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /**
     * The pet is handed over by id in the "petid" extra, and the screen is already set up when the
     * controller is returned.
     */
    fun openDetail(pet: Pet): ActivityController<PetDetailActivity> = Robolectric.buildActivity(
        PetDetailActivity::class.java, Intent(app, PetDetailActivity::class.java).putExtra("petid", pet.id)).setup()

    /** Starts the activity this one started, with the intent it sent. */
    inline fun <reified T : Activity> Activity.follow(): ActivityController<T> {
        // Taking the next started intent consumes it, so a second call on the same activity sees
        // the next one.
        val intent = shadowOf(this).nextStartedActivity
        // A start aimed at another class fails the test here, before the activity is built.
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup()
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * performClick returns true only when a click listener is attached, so a view without one
     * fails the assertion.
     */
    fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    fun latestAlert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Presses a button of the latest alert; its listener runs from the main looper. */
    fun answer(button: Int) {
        // The button's listener runs only once the main looper is drained.
        latestAlert().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** FileProvider keeps its roots in a static cache, which would hold an earlier test's folders. */
    fun freshFileProvider() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

@RunWith(RobolectricTestRunner::class)
class PetTest : PetScreens() {

    /**
     * setText fills the field directly, without key events or focus changes.
     */
    private fun AddPetActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Glide loads off the main thread: waits for its result to reach the screen. */
    private fun waitFor(done: () -> Boolean) {
        // The loop runs up to 100 rounds of a 20 ms sleep and a looper drain, about two seconds in
        // all. The final assert turns a timeout into a test failure.
        for (i in 1..100) {
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    private fun rows(home: Activity): List<View> {
        val list = home.findViewById<RecyclerView>(R.id.pet_recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun addPetFromHomeAsksForTheNameThenSaves() {
        val home = openHome()
        home.click(R.id.home_add_btn)
        val add = home.follow<AddPetActivity>().get()
        // A new pet shows no delete button.
        assertEquals(View.GONE, add.findViewById<View>(R.id.add_pet_delete_btn).visibility)

        add.click(R.id.add_pet_btn)
        // Saving without a name only shows the alert, and nothing is written.
        assertEquals("The name is required.", shadowOf(latestAlert()).message)
        assertTrue(runBlocking { db.petDao().getAll() }.isEmpty())

        add.type(R.id.add_pet_txt_name, "Rex")
        // Clicking the average layer selects percent mode, so the pet is saved with breathingLimit
        // "%".
        add.click(R.id.add_pet_maximum_average_layer)
        add.type(R.id.add_pet_maximum_average_text, "20")
        add.type(R.id.add_pet_maximum_breath_text, "32")
        add.click(R.id.add_pet_btn)
        assertTrue(add.isFinishing)
        val pet = runBlocking { db.petDao().getAll() }.single()
        // maxRate is stored equal to the rate limit of 32, the photo falls back to "dog", and
        // notificationId starts empty.
        assertEquals(listOf("Rex", "%", "20", "32", "32", "dog", ""),
            listOf(pet.name, pet.breathingLimit, pet.percentRateLimit, pet.rateLimit, pet.maxRate, pet.photo, pet.notificationId))
    }

    @Test
    fun photoFromCameraAfterThePermissionAndFromTheGallery() {
        freshFileProvider()
        val add = Robolectric.buildActivity(AddPetActivity::class.java).setup().get()
        add.click(R.id.add_pet_photo)
        val chooser = ShadowDialog.getLatestDialog()
        // Choosing the camera closes the chooser and asks for READ_MEDIA_IMAGES before any camera
        // intent is sent.
        assertTrue(chooser.findViewById<View>(R.id.dialogCamaraItem).performClick())
        assertFalse(chooser.isShowing)
        val asked = shadowOf(add).lastRequestedPermission
        assertEquals(listOf(READ_MEDIA_IMAGES), asked.requestedPermissions.toList())
        // The request goes out as a started activity, kept in both of Robolectric's lists.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(add).nextStartedActivityForResult.intent.action)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(add).nextStartedActivity.action)

        // Refused: a message, no camera.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(add.getString(R.string.permission_camera), ShadowToast.getTextOfLatestToast())
        // A refusal shows the toast and starts no camera.
        assertNull(shadowOf(add).nextStartedActivity)

        // Granted: the camera gets a content uri of the FileProvider; cancelled, nothing becomes the photo.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        var camera = shadowOf(add).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The output uri's authority is the app's FileProvider, so the camera writes through a
        // content uri rather than a file path.
        assertEquals("com.melretor.restingrespiratoryratenative.provider", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        shadowOf(add).receiveResult(camera, Activity.RESULT_CANCELED, null)
        // A cancelled shot leaves mCameraFile null.
        assertNull(add.mCameraFile)

        // Again, permission held: the camera writes a red picture, kept in the app's files, not its cache.
        add.click(R.id.add_pet_photo)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogCamaraItem).performClick())
        shadowOf(Looper.getMainLooper()).idle()
        camera = shadowOf(add).nextStartedActivityForResult.intent
        // The test writes the picture itself through the output uri, as a camera app would.
        add.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null)
        val shot = add.mCameraFile!!
        // The shot file sits directly in filesDir.
        assertEquals(add.filesDir, shot.parentFile)
        // The screen reads it back through the content uri.
        val photo = add.findViewById<ImageView>(R.id.add_pet_photo)
        // A red top-left pixel shows that the loaded bitmap is the picture that was just written.
        waitFor { (photo.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.RED }

        // Gallery, permission already held: the picked image's path becomes the photo.
        val png = File(add.filesDir, "rex.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        add.click(R.id.add_pet_photo)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogGalleryItem).performClick())
        val pick = shadowOf(add).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The picked file replaces the camera shot in mCameraFile, and saving stores its path as
        // the photo.
        waitFor { add.mCameraFile != shot }
        add.type(R.id.add_pet_txt_name, "Rex")
        add.click(R.id.add_pet_btn)
        assertEquals(png.path, runBlocking { db.petDao().getAll() }.single().photo)
    }

    @Test
    fun editAndDeleteAPetWithItsReadings() {
        val rex = addPet("Rex", mode = "%", percent = "20")
        addReadings(rex, 30, 31)
        val bo = addPet("Bo")
        addReadings(bo, 25)
        val detail = openDetail(rex).get()
        detail.click(R.id.pet_detail_edit_btn)
        var edit = detail.follow<AddPetActivity>().get()
        // The edit screen fills the name and percent from the pet and labels its button "Edit".
        assertEquals(listOf("Rex", "20", "Edit"),
            listOf(edit.text(R.id.add_pet_txt_name), edit.text(R.id.add_pet_maximum_average_text), edit.text(R.id.add_pet_btn)))
        edit.type(R.id.add_pet_txt_name, "Max")
        // The breath layer switches the mode back to bpm, and the typed 28 becomes both rateLimit
        // and maxRate.
        edit.click(R.id.add_pet_maximum_breath_layer)
        edit.type(R.id.add_pet_maximum_breath_text, "28")
        edit.click(R.id.add_pet_btn)
        val saved = runBlocking { db.petDao().findById(rex.id) }
        // copy keeps every other field, including the id, so the save must update the same row in
        // place and change only these four fields.
        assertEquals(rex.copy(name = "Max", breathingLimit = "bpm", rateLimit = "28", maxRate = "28"), saved)

        detail.click(R.id.pet_detail_edit_btn)
        // follow consumes the detail screen's second started intent, which opens a new edit
        // screen.
        edit = detail.follow<AddPetActivity>().get()
        edit.click(R.id.add_pet_delete_btn)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(edit.isFinishing)
        // Deleting Rex also removes its readings, leaving only Bo and Bo's one reading.
        assertEquals(listOf(bo), runBlocking { db.petDao().getAll() })
        assertEquals(listOf(bo.id), runBlocking { db.bpmDao().getAll() }.map { it.petId })
    }

    @Test
    fun petInfoOpensFromTheAddScreen() {
        val add = Robolectric.buildActivity(AddPetActivity::class.java).setup().get()
        add.click(R.id.add_pet_info_btn)
        val info = add.follow<PetInfoActivity>().get()
        // The info text is the first child of the layout's root view.
        val page = info.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(info.getString(R.string.pet_info_text), (page.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun petListShowsTheMaximumRateByMode() {
        addPet("Fixed", rate = "30")
        // Percent over the average of the first five readings only: (30+32+28+34+31)/5 = 31, +20% = 37.
        addReadings(addPet("Percent", mode = "%", rate = "30", percent = "20"), 30, 32, 28, 34, 31, 90)
        addPet("NoAverage", mode = "%", rate = "25", percent = "20")
        val home = openHome()
        // The rows follow insertion order. The pet without readings has no average and shows its
        // fixed 25.
        assertEquals(listOf("Maximum rate 30 BPM", "Maximum rate 37 BPM", "Maximum rate 25 BPM"),
            rows(home).map { it.findViewById<TextView>(R.id.item_pet_rate).text.toString() })
    }
}
