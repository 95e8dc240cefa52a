// Stands in for what the Kotlin Android Extensions plugin generates for layout activity_add_veterinary
// (the plugin refuses to run with this Kotlin version): the views AddVeterinaryActivity uses, by id.
// activity_add_thi_veterinary holds the same ids.
package kotlinx.android.synthetic.main.activity_add_veterinary

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.melretor.restingrespiratoryratenative.R

/**
 * Each property calls findViewById on every read, so no view is cached. The lookup searches the
 * screen's current content, so it finds nothing before setContentView or where the layout lacks
 * the id. ActivityHome also declares a toolbar_title on Activity, so a file that imports both gets
 * an ambiguous name.
 */
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.veterinary_delete_btn: ImageButton get() = findViewById(R.id.veterinary_delete_btn)
/**
 * These nine fields are typed EditText, so each view carrying these ids must be an EditText or a
 * subclass for reads to work.
 */
val Activity.txt_veterinarian_name: EditText get() = findViewById(R.id.txt_veterinarian_name)
val Activity.txt_practice_name: EditText get() = findViewById(R.id.txt_practice_name)
val Activity.txt_street_name: EditText get() = findViewById(R.id.txt_street_name)
val Activity.txt_city_name: EditText get() = findViewById(R.id.txt_city_name)
val Activity.txt_province_name: EditText get() = findViewById(R.id.txt_province_name)
val Activity.txt_pc_name: EditText get() = findViewById(R.id.txt_pc_name)
val Activity.txt_phonet_name: EditText get() = findViewById(R.id.txt_phonet_name)
val Activity.txt_phonetemergency_name: EditText get() = findViewById(R.id.txt_phonetemergency_name)
val Activity.txt_email_name: EditText get() = findViewById(R.id.txt_email_name)
/**
 * Street, city and province each pair an ImageView with a TextView whose name ends in _num.
 */
val Activity.check_street: ImageView get() = findViewById(R.id.check_street)
val Activity.check_city: ImageView get() = findViewById(R.id.check_city)
val Activity.check_province: ImageView get() = findViewById(R.id.check_province)
val Activity.check_street_num: TextView get() = findViewById(R.id.check_street_num)
val Activity.check_city_num: TextView get() = findViewById(R.id.check_city_num)
val Activity.check_province_num: TextView get() = findViewById(R.id.check_province_num)
/**
 * As an extension on any Activity, this returns whatever view carries R.id.button in the screen
 * that imports it, not only in this layout.
 */
val Activity.button: Button get() = findViewById(R.id.button)
