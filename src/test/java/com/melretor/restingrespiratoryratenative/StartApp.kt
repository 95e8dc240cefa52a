/*
 * Boots whatever activity the manifest marks as the launcher, runs the main looper forward, and
 * prints a text summary of the toolbar, the drawer menu and the pet list. It makes no assertions;
 * it fails only when the launch intent or one of the views it reads is missing, through the !!
 * calls and null views.
 */
package com.melretor.restingrespiratoryratenative

import android.app.Activity
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import devicestandin.CalendarProviderStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: launches the manifest's launcher activity under Robolectric as the launcher would,
 * lets the home screen settle, and prints what it shows. Run it with
 * `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = launch.component!!.className
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launch).setup().get()
        // Advances two seconds of the main looper's fake time so posted and delayed work finishes
        // before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("started: $name")
        println("toolbar: " + activity.findViewById<TextView>(R.id.toolbar_title).text)
        val menu = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        println("drawer: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
        val empty = activity.findViewById<TextView>(R.id.txt_no_pets)
        // Prints either the empty message or one name per row currently laid out in the list.
        if (empty.visibility == View.VISIBLE) println("pets: " + empty.text)
        else {
            val pets = activity.findViewById<RecyclerView>(R.id.pet_recycler_view)
            println("pets: " + (0 until pets.childCount).joinToString(" | ") {
                pets.getChildAt(it).findViewById<TextView>(R.id.item_pet_name)?.text ?: ""
            })
        }
        // Reports an activity the first screen started by itself, if any.
        shadowOf(activity).nextStartedActivity?.let { println("then opens: " + it.component?.className) }
    }
}
