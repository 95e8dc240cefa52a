// Stands in for what the Kotlin Android Extensions plugin generates for layout activity_home
// (the plugin refuses to run with this Kotlin version): the views HomeActivity uses, by id.
package kotlinx.android.synthetic.main.activity_home

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.melretor.restingrespiratoryratenative.R

val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.navigation_view: NavigationView get() = findViewById(R.id.navigation_view)
val Activity.version: TextView get() = findViewById(R.id.version)
