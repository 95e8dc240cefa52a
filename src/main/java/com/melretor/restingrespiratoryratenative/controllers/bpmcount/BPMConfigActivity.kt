/*
 * Lets the user pick a breath-counting duration of 15, 30 or 60 and marks the chosen one with a
 * check icon. On creation it binds the three icons and shows the current bpmTime choice. It then
 * replaces the duration labels for Japanese, Korean, Russian and Hebrew. Tapping an option passes
 * its view tag to setTime, which moves the check mark, and to saveLocal, which stores the tag in
 * bpmTime.
 */
package com.melretor.restingrespiratoryratenative.controllers.bpmcount

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity

class BPMConfigActivity : BaseActivity() {
    var btnCheck15: ImageView? = null
    var btnCheck30: ImageView? = null
    var btnCheck60: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpm_config)
        // The icons are bound before readLocal runs because setTime reaches them through safe
        // calls; called any earlier, it would silently change nothing.
        btnCheck60 = findViewById(R.id.activity_bpmconfig_icon_60)
        btnCheck30 = findViewById(R.id.activity_bpmconfig_icon_30)
        btnCheck15 = findViewById(R.id.activity_bpmconfig_icon_15)

        readLocal()

        // Only one branch can run. In any other locale the labels keep their layout text.
        if (isJapanese) {
            findViewById<TextView>(R.id.sec15).setText("15秒")
            findViewById<TextView>(R.id.sec30).setText("30秒")
            findViewById<TextView>(R.id.sec60).setText("60秒")
        } else if (isSouthKorea) {
            findViewById<TextView>(R.id.sec15).text = "15초"
            findViewById<TextView>(R.id.sec30).text = "30초"
            findViewById<TextView>(R.id.sec60).text = "60초"
        } else if (isRussian) {
            findViewById<TextView>(R.id.sec15).text = "15 CEK"
            findViewById<TextView>(R.id.sec30).text = "30 CEK"
            findViewById<TextView>(R.id.sec60).text = "60 CEK"
        } else if (isHebrew) {
            findViewById<TextView>(R.id.sec15).text = "15 שניות"
            findViewById<TextView>(R.id.sec30).text = "30 שניות"
            findViewById<TextView>(R.id.sec60).text = "60 שניות"
        }

        if (isRussian) {
            // The textSize setter takes scaled pixels, so this shrinks the Russian title to 14sp.
            findViewById<TextView>(R.id.toolbar_title).textSize = 14f
        }
    }

    /**
     * The tapped view's tag must be a String, or the cast throws. A tag other than "15", "30" or
     * "60" is still stored in bpmTime but leaves the icons as they were.
     */
    fun onTimePressed(view: View) {
        setTime(view.tag as String)
        saveLocal(view.tag as String)
    }

    /**
     * Shows whatever bpmTime already holds, so the check mark matches the last saved choice.
     */
    fun readLocal() {
        setTime(bpmTime)
    }

    fun saveLocal(time: String) {
        bpmTime = time
    }

    // Shows the check mark only next to the selected counting time
    fun setTime(time: String) {
        // There is no else branch, so any other value, including an empty one, leaves all three
        // icons unchanged. For example, "30" hides the 60 and 15 icons and shows only the 30 icon.
        when (time) {
            "15" -> {
                btnCheck60?.visibility = View.INVISIBLE
                btnCheck30?.visibility = View.INVISIBLE
                btnCheck15?.visibility = View.VISIBLE
            }
            "30" -> {
                btnCheck60?.visibility = View.INVISIBLE
                btnCheck30?.visibility = View.VISIBLE
                btnCheck15?.visibility = View.INVISIBLE
            }
            "60" -> {
                btnCheck60?.visibility = View.VISIBLE
                btnCheck30?.visibility = View.INVISIBLE
                btnCheck15?.visibility = View.INVISIBLE
            }
        }
    }
}
