/*
 * Runs a timed breath count for one pet and turns the taps into breaths per minute. On creation it
 * reads the pet id from the intent, loads that pet, prepares two sounds, and sets the measuring
 * length from the saved bpmTime setting. Each tap goes to breathPressed, which moves through three
 * states. The first tap starts a one-second countdown driven by a self-reposting Runnable on the
 * Handler built in onResume. Later taps count breaths. When the countdown reaches zero, fireTimer
 * calls breathPressed itself, so calcBPM runs, opens BPMConfirmActivity and resets the screen.
 */
package com.melretor.restingrespiratoryratenative.controllers.bpmcount

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import kotlinx.coroutines.runBlocking

class BPMCheckActivity : BaseActivity() {

    private var timerRunnable: Runnable? = null
    /**
     * Countdown value shown on screen; breathPressed seeds it one above totalSegundos.
     */
    var segundos = 0
    var numRespiraciones = 0
    /**
     * Created in onResume, which runs before any tap can reach breathPressed. It is replaced with
     * a fresh Handler each time the timer stops.
     */
    private lateinit var handler: Handler
    var mediaPlayerCheck: MediaPlayer? = null
    var mediaPlayerFinish: MediaPlayer? = null
    private lateinit var myDialog: AlertDialog
    var state = 0 //  0 iniciar - 1 en curso - 2 finalizar
    var pet: Pet? = null
    /**
     * Checked by the Runnable after each tick. fireTimer sets it to true on the last tick so the
     * Runnable does not post itself again.
     */
    var stopInterval = false
    var petid = -1
    /**
     * Kept at 15, 30 or 60 and used as the divisor in calcBPM. It stays at 15 when bpmTime matches
     * none of the cases in readLocal.
     */
    var totalSegundos = 15

    var isAudioOn = true

    override fun onResume() {
        super.onResume()
        handler = Handler()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpm_check)


        petid = intent.getIntExtra("petid", -1)


        segundos = 0
        numRespiraciones = 0

        this.mediaPlayerCheck = MediaPlayer.create(this, R.raw.check)
        mediaPlayerCheck?.setOnPreparedListener {
        }
        this.mediaPlayerFinish = MediaPlayer.create(this, R.raw.finish)
        mediaPlayerFinish?.setOnPreparedListener {
        }
        // Asignar texto inicial a los segundos del clock
        readLocal()
        getPetInfo()

    }


    fun readLocal() {
        // If bpmTime is none of these strings, the label keeps its layout text and totalSegundos
        // keeps its current value.
        when (bpmTime) {
            "15" -> {
                totalSegundos = 15
                if (isJapanese) findViewById<TextView>(R.id.bpm_time_seconds_text).text = "15 秒"
                else if (isSouthKorea) findViewById<TextView>(R.id.bpm_time_seconds_text).text =
                    "15 초"
                else if (isRussian) findViewById<TextView>(R.id.bpm_time_seconds_text).text =
                    "15 CEK"
                else if (isHebrew) findViewById<TextView>(R.id.bpm_time_seconds_text).text =
                    "15 שניות"
                else findViewById<TextView>(R.id.bpm_time_seconds_text).text = "15 SEC"
            }
            "30" -> {
                totalSegundos = 30
                if (isJapanese) findViewById<TextView>(R.id.bpm_time_seconds_text).text = "30 秒"
                else if (isSouthKorea) findViewById<TextView>(R.id.bpm_time_seconds_text).text =
                    "30 초"
                else if (isRussian) findViewById<TextView>(R.id.bpm_time_seconds_text).text =
                    "30 CEK"
                else if (isHebrew) findViewById<TextView>(R.id.bpm_time_seconds_text).text =
                    "30 שניות"
                else findViewById<TextView>(R.id.bpm_time_seconds_text).text = "30 SEC"

            }
            "60" -> {
                totalSegundos = 60
                if (isJapanese) findViewById<TextView>(R.id.bpm_time_seconds_text).text = "60 秒"
                else if (isSouthKorea) findViewById<TextView>(R.id.bpm_time_seconds_text).text =
                    "60 초"
                else if (isRussian) findViewById<TextView>(R.id.bpm_time_seconds_text).text =
                    "60 CEK"
                else if (isHebrew) findViewById<TextView>(R.id.bpm_time_seconds_text).text =
                    "60 שניות"
                else findViewById<TextView>(R.id.bpm_time_seconds_text).text = "60 SEC"

            }
        }
    }

    fun saveLocal(time: String) {
        // Writes the choice back to bpmTime so that readLocal restores it the next time the screen
        // is created.
        bpmTime = time
    }

    fun getPetInfo() {
        // Blocks the calling thread until the pet is loaded, so setView can show the name at once.
        // If db or the pet is missing, the title is set to null.
        runBlocking {
            val petDao = db?.petDao()
            pet = petDao?.findById(petid)
            setView()
        }
    }


    fun setView() {
        val tv: TextView = findViewById(R.id.bpm_toolbar_title)
        tv.text = pet?.name
        // Clears the display and both counters. calcBPM calls this after starting the confirm
        // screen, so the next measurement starts from zero.
        findViewById<TextView>(R.id.bpm_seconds_text).text = "0"
        findViewById<TextView>(R.id.bpm_breath_text).text = "0"
        segundos = 0
        numRespiraciones = 0
    }

    fun lenghtPressed(view: View) {

        val builder = AlertDialog.Builder(this)
        // Only the displayed labels are localized. The index picked, 0 to 2, decides the duration.
        var text = arrayOf<CharSequence>("15 SEC", "30 SEC", "60 SEC")
        if (isJapanese) text = arrayOf<CharSequence>("15秒", "30秒", "60秒")
        else if (isSouthKorea) text = arrayOf<CharSequence>("15초", "30초", "60초")
        else if (isRussian) text = arrayOf<CharSequence>("15 CEK", "30 CEK", "60 CEK")
        else if (isHebrew) text = arrayOf<CharSequence>(
            "15 שניות",
            "30 שניות",
            "60 שניות"
        )
        builder.setTitle(resources.getString(R.string.lenghtofmeasurement))
        builder.setItems(
            text
        ) { dialog, item ->

            findViewById<TextView>(R.id.bpm_time_seconds_text).text = text[item]
            when (item) {
                0 -> {
                    totalSegundos = 15
                    saveLocal("15")
                }
                1 -> {
                    totalSegundos = 30
                    saveLocal("30")
                }
                2 -> {
                    totalSegundos = 60
                    saveLocal("60")
                }
            }
        }
        myDialog = builder.create()
        myDialog.show()


    }


    /**
     * The view argument is never read, which lets fireTimer call this with any view.
     */
    fun breathPressed(view: View) {
        if (state == 0) {
            findViewById<LinearLayout>(R.id.linearLayout2).visibility = View.INVISIBLE

            state = 1

            findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.bpmneutro)
            findViewById<TextView>(R.id.bpm_start_text).text = ""
            // Iniciamos el timer de cuenta atras
            findViewById<TextView>(R.id.bpm_seconds_text).text = "0"
            // The first fireTimer runs immediately through handler.post and subtracts one before
            // displaying. For example, with 15 seconds, segundos becomes 16, then 15 is shown
            // right away, and the value reaches 0 on the sixteenth run, about 15 seconds later.
            segundos = totalSegundos + 1

            stopInterval = false
            timerRunnable = Runnable {
                fireTimer()

                if (!stopInterval) {
                    timerRunnable?.let { handler.postDelayed(it, 1000) }
                }
            }
            handler.post(timerRunnable!!)
        } else if (state == 1) {
            numRespiraciones++
            findViewById<TextView>(R.id.bpm_breath_text).text = "" + numRespiraciones
            val fadeIn = AlphaAnimation(0.0f, 1.0f)
            fadeIn.interpolator = DecelerateInterpolator()
            fadeIn.startOffset = 200
            fadeIn.duration = 200
            val fadeOut = AlphaAnimation(1.0f, 0.0f)
            fadeOut.interpolator = AccelerateInterpolator()
            fadeOut.duration = 200
            // Plays fadeOut over 0–200 ms and then fadeIn over 200–400 ms, because of the fadeIn
            // start offset, which makes the image blink once per breath.
            val animation = AnimationSet(false)
            animation.addAnimation(fadeOut)
            animation.addAnimation(fadeIn)
            findViewById<ImageView>(R.id.imageView).animation = animation
            if (isAudioOn)
                mediaPlayerCheck?.start()

        } else if (state == 2) {
            // Runs only when fireTimer has set state to 2. After it, state returns to 0 so the
            // next tap starts a new measurement.
            calcBPM()
            state = 0
            findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.bpmstart)
            findViewById<TextView>(R.id.bpm_start_text).text = resources.getString(R.string.start)
            if (isAudioOn)
                mediaPlayerFinish?.start()
        }
    }


    fun calcBPM() {
        findViewById<LinearLayout>(R.id.linearLayout2).visibility = View.VISIBLE
        var bpm: Int
        // Multiplies before dividing to keep the integer math exact. For example, 7 breaths in 15
        // s gives 420 / 15 = 28, and 11 breaths in 30 s gives 660 / 30 = 22.
        bpm = numRespiraciones * 60
        bpm /= totalSegundos

        val intent = Intent(this, BPMConfirmActivity::class.java)

        intent.putExtra("petid", pet?.id)
        intent.putExtra("bpm", bpm)
        intent.putExtra("numResp", numRespiraciones)
        // Passes the duration label as displayed, including its localized unit, not the number of
        // seconds.
        intent.putExtra("time", findViewById<TextView>(R.id.bpm_time_seconds_text).text)
        startActivity(intent)

        setView()
    }

    fun fireTimer() {
        segundos -= 1
        // Values above zero are only displayed. Reaching zero ends the measurement.
        if (segundos > 0) {
            findViewById<TextView>(R.id.bpm_seconds_text).text = "" + segundos

        } else {
            state = 2

            // Removes any pending tick and sets stopInterval, so the Runnable currently running
            // this call does not post again.
            timerRunnable?.let { handler.removeCallbacks(it) }
            handler = Handler()
            stopInterval = true
            // Hands control back to breathPressed with state 2, which finishes the measurement
            // without a user tap.
            breathPressed(findViewById<TextView>(R.id.bpm_seconds_text))
        }
    }


    fun onHelpPressed(view: View) {


        startActivity(Intent(this, InfoBPMActivity::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so no tick runs against a destroyed activity, and frees both sounds.
        state = 2

        timerRunnable?.let { handler.removeCallbacks(it) }
        handler = Handler()
        stopInterval = true
        // Both players are released only after the timer is stopped, so no later tick or tap can
        // start a released player.
        mediaPlayerCheck?.release()
        mediaPlayerFinish?.release()

    }

    fun setAudioMode(view: View) {
        // The setting is held only in this instance and starts as on each time the activity is
        // created. It affects only sounds played after the toggle.
        isAudioOn = !isAudioOn
        if (isAudioOn) findViewById<ImageButton>(R.id.btn_audio).setImageResource(R.drawable.ic_baseline_volume_up_24)
        else findViewById<ImageButton>(R.id.btn_audio).setImageResource(R.drawable.ic_baseline_volume_off_24)
    }

}
