/*
 * Runs the breath-counting flow under Robolectric: opening the counter from the pet detail, the
 * counter's settings and countdown, saving on the confirm screen, and the setup screen's stored
 * length. Each test inserts its pet through the database the screens use and passes the pet's id
 * under "petid" where a screen needs it. The main looper is advanced by hand, so the countdown's
 * seconds pass only when a test calls pass. The first tap on the big image starts a count, and
 * every later tap adds one breath.
 */
package com.melretor.restingrespiratoryratenative

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.controllers.bpmcount.BPMCheckActivity
import com.melretor.restingrespiratoryratenative.controllers.bpmcount.BPMConfigActivity
import com.melretor.restingrespiratoryratenative.controllers.bpmcount.BPMConfirmActivity
import com.melretor.restingrespiratoryratenative.controllers.bpmcount.InfoBPMActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.PetDetailActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CountTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * database() rebuilds only when the application context changes, so the test and the screens
     * read and write the same database. The !! is needed because it is declared nullable.
     */
    private val db get() = BaseActivity.database(app)!!

    /**
     * single() fails if any other pet is already stored. The id is read back rather than assumed,
     * so later lookups use whatever the database assigned.
     */
    private fun addPet(): Int = runBlocking {
        db.petDao().insert(Pet(0, breathingLimit = "bpm", name = "Rex", percentRateLimit = "", photo = "dog", rateLimit = "30"))
        db.petDao().getAll().single().id
    }

    private fun counter(petId: Int) = Robolectric.buildActivity(BPMCheckActivity::class.java,
        Intent(app, BPMCheckActivity::class.java).putExtra("petid", petId)).setup()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The same image view starts the count and then records each breath, so tap counts include the
     * start tap only when called through start.
     */
    private fun tap(a: Activity, times: Int = 1) = repeat(times) { a.findViewById<View>(R.id.imageView).performClick() }
    private fun start(a: Activity) { tap(a); pass(0) }
    /**
     * Robolectric's paused main looper runs delayed posts only when its clock moves. idleFor
     * advances the clock and runs every task due within the span; 0 runs only what is already due.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun job13_countBreathsFromThePetDetail() {
        val petId = addPet()
        val detail = Robolectric.buildActivity(PetDetailActivity::class.java,
            Intent(app, PetDetailActivity::class.java).putExtra("petid", petId)).setup().get()
        detail.findViewById<View>(R.id.pet_detail_check_btn).performClick()
        // Building from the intent the detail screen started keeps its extras, so the counter gets
        // the pet id just as a real tap would send it.
        val a = Robolectric.buildActivity(BPMCheckActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        assertEquals("Rex", text(a, R.id.bpm_toolbar_title))
        // With no length saved, bpmTime falls back to "15", shown here as 15 SEC.
        assertEquals("15 SEC", text(a, R.id.bpm_time_seconds_text))

        a.findViewById<View>(R.id.linearLayout2).performClick()
        // Item 1 is the dialog's second choice, which the counter then shows as 30 SEC.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("30 SEC", text(a, R.id.bpm_time_seconds_text))
        a.findViewById<View>(R.id.bpm_help_btn).performClick()
        assertEquals(InfoBPMActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.btn_audio).performClick()
        assertFalse(a.isAudioOn)
        assertEquals(R.drawable.ic_baseline_volume_off_24, shadowOf(a.findViewById<ImageButton>(R.id.btn_audio).drawable).createdFromResId)

        start(a)
        assertEquals("30", text(a, R.id.bpm_seconds_text))
        tap(a, 8)
        assertEquals("8", text(a, R.id.bpm_breath_text))
        // The 30 second countdown ends here, and the rate is breaths times 60 over the length: 8
        // times 60 divided by 30 gives 16.
        pass(30)
        val confirm = shadowOf(a).nextStartedActivity
        assertEquals(BPMConfirmActivity::class.java.name, confirm.component!!.className)
        assertEquals(petId, confirm.getIntExtra("petid", -1))
        assertEquals(16, confirm.getIntExtra("bpm", -1))
        assertEquals(8, confirm.getIntExtra("numResp", -1))
        assertEquals("30 SEC", confirm.getStringExtra("time"))
    }

    @Test
    fun job14_confirmShowsTheReadingAndSavesItWithTheComment() {
        val petId = addPet()
        val intent = Intent(app, BPMConfirmActivity::class.java).putExtra("petid", petId).putExtra("bpm", 28)
            .putExtra("numResp", 7).putExtra("time", "15 SEC" as CharSequence)
        val a = Robolectric.buildActivity(BPMConfirmActivity::class.java, intent).setup().get()
        assertEquals("Rex", text(a, R.id.confirm_pet_name))
        assertEquals("7 breaths in 15 SEC", text(a, R.id.confirm_text_info))
        assertEquals("28 BPM", text(a, R.id.confirm_text_bpm))

        a.findViewById<EditText>(R.id.confirm_comment_text).setText("after a walk")
        a.findViewById<View>(R.id.confirm_btn).performClick()
        assertTrue(a.isFinishing)
        val saved = runBlocking { db.bpmDao().findByPetId(petId) }.single()
        assertEquals(listOf("28", "after a walk"), listOf(saved.bpm, saved.descrip))
    }

    @Test
    fun job15_setupTimeIsKeptAndUsedByTheCounter() {
        val cfg = Robolectric.buildActivity(BPMConfigActivity::class.java, Intent(app, BPMConfigActivity::class.java)).setup().get()
        fun checks() = listOf(R.id.activity_bpmconfig_icon_15, R.id.activity_bpmconfig_icon_30, R.id.activity_bpmconfig_icon_60)
            .map { cfg.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(true, false, false), checks())
        // The three length choices are found by their tags, and tapping one moves the visible
        // check to it.
        cfg.window.decorView.findViewWithTag<View>("60").performClick()
        assertEquals(listOf(false, false, true), checks())
        assertEquals("60", cfg.bpmTime)

        // The counter reads the "60" saved above from the shared preferences, so its label and
        // countdown follow the setup screen.
        val a = counter(addPet()).get()
        assertEquals("60 SEC", text(a, R.id.bpm_time_seconds_text))
        start(a)
        assertEquals("60", text(a, R.id.bpm_seconds_text))
    }

    @Test
    fun countdown_endsAtTheLength_rateIsBreathsTimes60OverSeconds_nextCountStartsFresh() {
        // A provider that answers for every data source lets Robolectric's players accept both
        // sounds, so their states can be compared at the end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() } // the device can play both sounds
        val c = counter(addPet())
        val a = c.get()
        start(a)
        tap(a, 7)
        // After 14 of the default 15 seconds, one second is left and no confirm screen has
        // started. The next second ends the count with 7 times 60 divided by 15, which is 28.
        pass(14)
        assertEquals("1", text(a, R.id.bpm_seconds_text))
        assertNull(shadowOf(a).nextStartedActivity)
        pass(1)
        assertEquals(28, shadowOf(a).nextStartedActivity.getIntExtra("bpm", -1))
        // Once a count ends, the seconds, the breaths and the start label return to their starting
        // values.
        assertEquals(listOf("0", "0", "Start"), listOf(R.id.bpm_seconds_text, R.id.bpm_breath_text, R.id.bpm_start_text).map { text(a, it) })

        start(a)
        tap(a, 2)
        // 2 breaths in 15 seconds give 8. A count carried over from the 7 before would give 36, so
        // this shows the count restarts from zero.
        pass(15)
        assertEquals(8, shadowOf(a).nextStartedActivity.getIntExtra("bpm", -1))

        start(a)
        tap(a, 3)
        // Destroying the screen mid-count must stop the countdown: 20 seconds pass with no confirm
        // screen, and both players end up released.
        c.pause().stop().destroy()
        pass(20)
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), listOf(a.mediaPlayerCheck, a.mediaPlayerFinish).map { shadowOf(it).state })
    }
}
