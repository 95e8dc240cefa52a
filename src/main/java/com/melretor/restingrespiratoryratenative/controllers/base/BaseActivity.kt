package com.melretor.restingrespiratoryratenative.controllers.base

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import com.melretor.restingrespiratoryratenative.db.RRRDogDb
import java.util.Locale

/**
 * Every screen extends this: the app's database, the chosen language and the values kept in the
 * preferences "CommonPrefs".
 */
open class BaseActivity : AppCompatActivity() {

    val db: RRRDogDb?
        get() = database(this)

    private val prefs
        get() = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE)

    /** The saved language code, or "" when none was chosen. */
    val languageSelected: String
        get() = prefs.getString("Language", "") ?: ""

    val isHebrew get() = languageSelected == "iw_IL"
    val isJapanese get() = languageSelected == "ja_JP"
    val isSouthKorea get() = languageSelected == "ko_KR"
    val isRussian get() = languageSelected == "ru"
    val isThai get() = languageSelected == "th"
    val isHungary get() = languageSelected == "hu_HU"

    /** Counting time in seconds as text: "15", "30" or "60". */
    var bpmTime: String
        get() = getLocal("bpmTime") ?: "15"
        set(value) = saveLocal("bpmTime", value)

    /** The pet detail's logs filter as text; "" keeps its default. */
    var mNumlogs: String
        get() = getLocal("mNumlogs") ?: ""
        set(value) = saveLocal("mNumlogs", value)

    fun saveLocale(code: String) {
        saveLocal("Language", code)
    }

    /**
     * Applies the saved language to this screen's resources. Codes come as bg_BG, el-GR or da.
     */
    fun loadLocale() {
        val code = languageSelected
        if (code.isEmpty()) return
        val parts = code.split("_", "-")
        val locale = if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    fun getLocal(key: String): String? = prefs.getString(key, null)

    fun saveLocal(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    companion object {
        private var instance: RRRDogDb? = null
        private var builtFor: Context? = null

        /** One database for the whole app, built on first use. */
        @Synchronized
        fun database(context: Context): RRRDogDb? {
            val app = context.applicationContext
            if (instance == null || builtFor !== app) {
                instance = Room.databaseBuilder(app, RRRDogDb::class.java, "rrrdog.db").build()
                builtFor = app
            }
            return instance
        }
    }
}
