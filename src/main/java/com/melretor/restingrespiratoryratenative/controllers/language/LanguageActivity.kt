/*
 * Lets the user pick an app language from LanguageVO's list and then restarts the app at the home
 * screen. The adapter marks the current choice with languageSelected, and a tap saves the chosen
 * code before navigating.
 */
package com.melretor.restingrespiratoryratenative.controllers.language

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.controllers.common.OnLangSelectedListener
import com.melretor.restingrespiratoryratenative.controllers.home.HomeActivity
import com.melretor.restingrespiratoryratenative.db.entities.LanguageVO

class LanguageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        // loadLocale is called before the adapter is built, and the adapter is then handed
        // languageSelected.
        loadLocale()
        findViewById<RecyclerView>(R.id.languages_recycler_view).adapter = LanguageAdapter(LanguageVO.getLanguages().toList(),object : OnLangSelectedListener{
            override fun onLangSelected(lang: LanguageVO) {
                onLanguagePressed(lang.code)
            }
        },languageSelected)
    }

    /**
     * finishAffinity closes this activity and every one below it in the task, so only the new
     * HomeActivity remains, built after the locale is saved.
     */
    fun onLanguagePressed(code:String){
        saveLocale(code)
        startActivity(Intent(this, HomeActivity::class.java))
        finishAffinity()
    }
}
