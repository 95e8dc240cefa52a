/*
 * Shows the result of a finished breath count for one pet and saves it as a Bpm row. onCreate
 * reads petid, bpm, numResp and time from the launching intent. It then loads the pet from db and
 * fills in its photo and name, plus a summary line and a rate line worded for the current locale.
 * confirmBpm inserts a Bpm built from two formatted timestamps, the rate, the typed comment and
 * petid, then closes the screen.
 */
package com.melretor.restingrespiratoryratenative.controllers.bpmcount

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.runBlocking

class BPMConfirmActivity : BaseActivity() {
    var pet: Pet? = null
    /**
     * This stays -1 when the intent carries no "petid" extra, and that -1 is passed straight to
     * findById.
     */
    var petid: Int = -1

    var bpm: Int = 0
    var numResp: Int = 0
    var time: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_b_p_m_confirm)
        petid = intent.getIntExtra("petid", -1)
        bpm = intent.getIntExtra("bpm", 0)
        numResp = intent.getIntExtra("numResp", 0)
        // A missing "time" extra becomes the literal text "null", because toString is called on a
        // null String.
        time = intent.getStringExtra("time").toString()

        // runBlocking holds the calling thread until the pet query returns, so the views below are
        // filled in the same pass.
        runBlocking {
            pet = db?.petDao()?.findById(petid)
            // The value "dog" selects the bundled drawable. Any other value is treated as an image
            // file path.
            if (pet?.photo == "dog") {
                findViewById<ShapeableImageView>(R.id.confirm_pet_photo).setImageResource(R.drawable.dog)
            } else {
                val imageBitmap = BitmapFactory.decodeFile(pet?.photo)
                findViewById<ShapeableImageView>(R.id.confirm_pet_photo).setImageBitmap(imageBitmap)
            }
            findViewById<TextView>(R.id.confirm_pet_name).text = pet?.name
            if (isJapanese) {
                var comment = resources.getString(R.string.breathin)
                // This removes "SEC" in any letter case, so "30 SEC" becomes "30 ". It then puts
                // the time into "$1" and the breath count into "$2" of the breathin string.
                time = time.replace("SEC","",true)
                findViewById<TextView>(R.id.confirm_text_info).text = comment.replace("$1",time,true).replace("$2",numResp.toString(),true)

                findViewById<TextView>(R.id.confirm_text_bpm).text = "呼吸数"+bpm+"回"
            } else if (isRussian) {
                time = time.replace("CEK","",true)
                findViewById<TextView>(R.id.confirm_text_info).text = "Вдохи: " + numResp.toString() + " Сек: " + time
                findViewById<TextView>(R.id.confirm_text_bpm).text = "$bpm ${resources.getString(R.string.BPM)}"
            } else if (isHebrew) {
                // This replacement is case-sensitive, so only an uppercase "SEC" is swapped for
                // the Hebrew word.
                time = time.replace("SEC", "שניות", false)
                findViewById<TextView>(R.id.confirm_text_info).text = "$numResp ${resources.getString(R.string.breathin)} ב-${time}"
                findViewById<TextView>(R.id.confirm_text_bpm).text = "$bpm ${resources.getString(R.string.BPM)}"
            } else {
                findViewById<TextView>(R.id.confirm_text_info).text = "$numResp ${resources.getString(R.string.breathin)} $time"
                findViewById<TextView>(R.id.confirm_text_bpm).text = "$bpm ${resources.getString(R.string.BPM)}"
            }
        }

        if (isHebrew) {
            // Makes the comment box read right to left and align to the start of the view.
            findViewById<EditText>(R.id.confirm_comment_text).textDirection = View.TEXT_DIRECTION_ANY_RTL
            findViewById<EditText>(R.id.confirm_comment_text).textAlignment =
                View.TEXT_ALIGNMENT_VIEW_START
        }
    }

    fun confirmBpm(view: View) {
        runBlocking {
            var c = Calendar.getInstance()
            // Arguments go in the order long date, short date, rate as text, comment, petid. Both
            // dates come from the same Calendar instant.
            db?.bpmDao()?.insert(
                Bpm(
                    0,
                    formatLongDate(c),
                    formatDate(c),
                    bpm.toString(),
                    findViewById<EditText>(R.id.confirm_comment_text).text.toString(),
                    petid
                )
            )
            // finish runs inside the blocking block, after the insert has returned.
            finish()
        }
    }

    fun formatDate(date: Calendar): String {
        // Uses the default locale, giving text such as "Mar 5".
        val dateFormat = SimpleDateFormat("MMM d")
        return dateFormat.format(date.time)
    }

    fun formatLongDate(date: Calendar): String {
        // The only difference for Hungary is a dot after the year instead of a comma, followed by
        // the abbreviated month, the day and 24-hour time.
        var format: String = if (isHungary) {
            "yyyy.' 'MMM d, HH:mm"
        } else {
            "yyyy,' 'MMM d, HH:mm"
        }
        return SimpleDateFormat(format).format(date.time)
    }
}
