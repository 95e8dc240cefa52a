/*
 * Shows the terms text from a string resource in a WebView and decides what the back button does.
 * Back either closes the screen or, on a first run with a Korean system locale, asks for consent
 * and stores a flag once it is accepted. loadLocale runs on create, on resume and before each
 * finish.
 */
package com.melretor.restingrespiratoryratenative.controllers.terms

import android.app.AlertDialog
import android.content.res.Resources
import android.os.Bundle
import android.webkit.WebView

import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity

class TermsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        loadLocale()

        findViewById<WebView>(R.id.webview_terms).loadDataWithBaseURL(null, resources.getString(R.string.termsweb), "text/html", "utf-8", null)

        // The second load replaces the first, so Hebrew users see the same text wrapped in
        // right-to-left html.
        if (isHebrew) {
            findViewById<WebView>(R.id.webview_terms).loadDataWithBaseURL(null, "<html dir=\"rtl\" lang=\"\"><body>" + resources.getString(R.string.termsweb) + "</body></html>", "text/html", "utf-8", null)
        }
    }

    override fun onResume() {
        super.onResume()

        loadLocale()
    }

    override fun onBackPressed() {
        // Reads the device's system locale rather than the app's configured locale, so the Korean
        // check follows the phone settings.
        val countryCode = Resources.getSystem().configuration.locale.country
        val languageCode = Resources.getSystem().configuration.locale.language
        // Once isFirstRun holds any value, back just closes. Before that, only a Korean system
        // locale gets the consent dialog; otherwise back just closes.
        if (!getLocal("isFirstRun").isNullOrEmpty()) {
            loadLocale()
            finish()
        } else {
            if (languageCode == "ko" || countryCode == "KR") {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Heart2Heart")
                builder.setMessage("본인은 HEART2HEART 어플리케이션의 이용약관에 동의합니다.")
                builder.setPositiveButton(android.R.string.yes) { dialog, which ->
                    saveLocal("isFirstRun", "YES")
                    loadLocale()
                    finish()
                }

                builder.setNegativeButton(android.R.string.no) { dialog, which ->

                }

                builder.show()
            } else {
                finish()
            }
        }

    }
}
