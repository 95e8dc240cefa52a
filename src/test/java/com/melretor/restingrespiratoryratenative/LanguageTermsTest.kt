/*
 * Drives the language, terms, about and FAQ screens under Robolectric and checks what each one
 * leaves behind. A language is chosen through the list or through saveLocale. The tests then read
 * it back from a new activity's configuration, from Locale.getDefault, from the is-flags and from
 * the home row's mirroring, so the saved code is state shared across activities within one test.
 * The terms tests depend on the first-run flag read by getLocal and on the qualifier set by
 * @Config. With a Korean locale or language, the back key becomes a consent dialog, and its answer
 * decides whether the screen closes and the flag is stored.
 */
package com.melretor.restingrespiratoryratenative

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.melretor.restingrespiratoryratenative.controllers.about.AboutActivity
import com.melretor.restingrespiratoryratenative.controllers.faqs.FaqsActivity
import com.melretor.restingrespiratoryratenative.controllers.home.HomeActivity
import com.melretor.restingrespiratoryratenative.controllers.language.LanguageActivity
import com.melretor.restingrespiratoryratenative.controllers.terms.TermsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanguageTermsTest {

    @Test
    fun job19_languageListChecksTheCurrentOneAndATapSavesAndRestartsHome() {
        val first = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        // The adapter's rows are laid out through the main looper, so it is drained before any
        // view holder is looked up by position.
        shadowOf(Looper.getMainLooper()).idle()
        val list = first.findViewById<RecyclerView>(R.id.languages_recycler_view)
        // The list holds 43 rows, and the tap below goes to position 3.
        assertEquals(43, list.adapter!!.itemCount)
        // row 3 is "da"
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // The single click stores the code on the activity, finishes it and starts home.
        assertEquals("da", first.languageSelected)
        assertTrue(first.isFinishing)
        val home = shadowOf(first).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Building home from the intent that was actually sent shows that the saved code reaches
        // the new activity's configuration.
        val restarted = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        assertEquals(Locale("da"), restarted.resources.configuration.locales[0])

        // A second list screen reads the saved code back and must mark row 3 as the current
        // language.
        val again = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val rows = again.findViewById<RecyclerView>(R.id.languages_recycler_view)
        // Rows 0 to 4 are checked together, so a check wrongly shown on a neighbouring row also
        // fails the test.
        val checks = (0..4).map { rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.icon_check).visibility }
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE), checks)
        // The checked row hides its arrow instead of showing both icons.
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.icon_arrow).visibility)
    }

    @Test
    fun saveLocaleAndLoadLocaleTakeTheThreeCodeFormsAndEachFlagItsOwnCode() {
        val screen = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        // The three spellings are underscore with country, hyphen with country and language alone.
        // Each must come back as the same Locale in both the configuration and the JVM default.
        for ((code, locale) in listOf("bg_BG" to Locale("bg", "BG"), "el-GR" to Locale("el", "GR"), "da" to Locale("da"))) {
            screen.saveLocale(code)
            screen.loadLocale()
            assertEquals(locale, screen.resources.configuration.locales[0])
            assertEquals(locale, Locale.getDefault())
        }
        val codes = listOf("iw_IL", "ja_JP", "ko_KR", "ru", "th", "hu_HU")
        // Each of the six codes must make exactly the flag at its own index true. For he and ja
        // the expected list is all false, since neither equals any entry of codes.
        for (code in codes + "he" + "ja") {
            screen.saveLocale(code)
            assertEquals(codes.map { it == code },
                with(screen) { listOf(isHebrew, isJapanese, isSouthKorea, isRussian, isThai, isHungary) })
        }
        // the home list reads the same saved code: Hebrew mirrors its guide arrow
        screen.saveLocale("iw_IL")
        // Home is built after the save and without an intent, so it reads the same stored code. A
        // scaleX of -1 flips the arrow horizontally.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(-1f, home.findViewById<View>(R.id.row).scaleX)
        assertEquals(View.LAYOUT_DIRECTION_RTL, home.findViewById<View>(R.id.row).layoutDirection)
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    fun job20_firstRunWithAKoreanSystemLocaleShowsTheTermsAndBackAsksConsent() {
        // With the ko-rKR qualifier and no first-run flag, home starts the terms screen as soon as
        // it is set up.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(TermsActivity::class.java.name, intent.component!!.className)
        val terms = Robolectric.buildActivity(TermsActivity::class.java, intent).setup().get()
        // The page content is taken from the last loadDataWithBaseURL call recorded by the WebView
        // shadow.
        val web = shadowOf(terms.findViewById<WebView>(R.id.webview_terms)).lastLoadDataWithBaseURL
        assertTrue(web.data.contains("Terms of use"))

        // onBackPressed is deprecated but still reaches the screen's back handling, which opens
        // the consent dialog here.
        @Suppress("DEPRECATION") terms.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button's listener runs through the main looper, so it is drained before the finish
        // and the flag are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(terms.isFinishing)
        assertEquals("YES", terms.getLocal("isFirstRun"))
        // consent given: the next start goes straight to the pets
        val next = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A null next activity means home stops routing to terms once the flag reads YES.
        assertNull(shadowOf(next).nextStartedActivity)
    }

    @Test
    @Config(qualifiers = "ko")
    fun koreanLanguageAloneAlsoAsksConsentAndRefusingStays() {
        // Started directly, the terms screen sees only the language qualifier. A negative answer
        // leaves it open and stores no flag.
        val terms = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        @Suppress("DEPRECATION") terms.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(terms.isFinishing)
        assertNull(terms.getLocal("isFirstRun"))
    }

    @Test
    fun termsBackKeyOutsideKoreaAndHebrewText() {
        // Under the default qualifier the back key finishes the screen at once, and no alert
        // dialog is ever created.
        val terms = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        // first run, not Korean: back closes and asks nothing
        @Suppress("DEPRECATION") terms.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(terms.isFinishing)

        // The code saved through the first activity also reaches a newly built terms screen, whose
        // HTML opens with dir="rtl" for Hebrew.
        terms.saveLocale("iw_IL")
        val hebrew = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        val web = shadowOf(hebrew.findViewById<WebView>(R.id.webview_terms)).lastLoadDataWithBaseURL
        assertTrue(web.data.startsWith("<html dir=\"rtl\"") && web.data.contains("Terms of use"))
    }

    @Test
    fun job21_aboutAndFaqsShowTheirText() {
        for ((screen, text) in listOf(AboutActivity::class.java to R.string.about_text, FaqsActivity::class.java to R.string.faqs_text)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            val found = ArrayList<View>()
            // FIND_VIEWS_WITH_TEXT collects views whose text contains the resource string, so each
            // screen must show it in exactly one view.
            activity.window.decorView.findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT)
            assertEquals(1, found.size)
        }
    }
}
