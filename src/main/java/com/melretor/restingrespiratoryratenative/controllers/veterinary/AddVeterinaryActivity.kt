/*
 * Shows a form for adding a new veterinary contact or editing an existing one. onCreate picks the
 * layout, applies right-to-left settings for Hebrew and reads the "vetid" extra; any value other
 * than -1 loads that row and fills the form. saveVet checks the fields, then inserts or updates
 * the row and closes the screen, and onDeletedPressed deletes the loaded row after confirmation.
 * vetid and vet are shared by these methods: vetid chooses insert or update, and vet holds the row
 * that is changed or deleted.
 */
package com.melretor.restingrespiratoryratenative.controllers.veterinary

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary
import com.melretor.restingrespiratoryratenative.utils.toast

import kotlinx.android.synthetic.main.activity_add_veterinary.*
import kotlinx.coroutines.runBlocking

class AddVeterinaryActivity : BaseActivity() {
    /**
     * -1 means add mode; the initial 0 is replaced in onCreate before any other method reads it.
     */
    private var vetid = 0
    /**
     * Null in add mode, or when the lookup finds nothing or db is null; saveVet edits this object
     * in place and onDeletedPressed deletes it.
     */
    var vet: Veterinary? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both layouts must define the same view ids, because the synthetic view references below
        // are used whichever one is loaded.
        if (isThai){
            setContentView(R.layout.activity_add_thi_veterinary)
        }else{
            setContentView(R.layout.activity_add_veterinary)
        }

        if (isHebrew){
            // In Hebrew all nine input fields get right-to-left text direction and align to the
            // start of the view.
            for (item in listOf<EditText>(txt_veterinarian_name, txt_practice_name, txt_pc_name, txt_phonet_name,
                    txt_phonetemergency_name, txt_email_name, txt_street_name, txt_city_name,
                    txt_province_name)){
                item.textDirection = View.TEXT_DIRECTION_ANY_RTL
                item.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }
        }

        vetid = intent.getIntExtra("vetid", -1)
        if (vetid != -1){
            // Must run after setContentView, because printVet writes into the views.
            loadVet()
        }

        // Returning false leaves the keyboard action to its default handling; these listeners do
        // nothing else.
        txt_veterinarian_name.setOnEditorActionListener { _, _, _ -> false }
        txt_practice_name.setOnEditorActionListener { _, _, _ -> false }
        txt_pc_name.setOnEditorActionListener { _, _, _ -> false }
        txt_phonet_name.setOnEditorActionListener { _, _, _ -> false }
        txt_phonetemergency_name.setOnEditorActionListener { _, _, _ -> false }
        txt_email_name.setOnEditorActionListener { _, _, _ -> false }
        // A blank street on a keyboard action sets the check icon to none and shows the street
        // marker; these listeners never undo this when text is entered later.
        txt_street_name.setOnEditorActionListener { _, _, _ ->
            val name = txt_street_name.text
            if (name.trim().isEmpty()){

                check_street.setImageResource(R.drawable.checknone)
                check_street_num.visibility = View.VISIBLE

            }
            false
        }
        txt_city_name.setOnEditorActionListener { _, _, _ ->
            val name = txt_city_name.text
            if (name.trim().isEmpty()){
                check_city.setImageResource(R.drawable.checknone)
                check_city_num.visibility = View.VISIBLE
            }
            false
        }
        txt_province_name.setOnEditorActionListener { _, _, _ ->
            val name = txt_province_name.text
            if (name.trim().isEmpty()){
                check_province.setImageResource(R.drawable.checknone)
                check_province_num.visibility = View.VISIBLE
            }
            false
        }
    }

    /**
     * runBlocking holds the UI thread until the DAO lookup returns.
     */
    private fun loadVet() = runBlocking{
        vet = db?.veterinaryDao()?.findById(vetid)
        printVet()
    }

    private fun printVet() {

        // When vet is null, every field is given null and shows empty text.
        txt_veterinarian_name.setText(vet?.name)
        txt_practice_name.setText(vet?.practice)
        txt_street_name.setText(vet?.address)
        txt_city_name.setText(vet?.city)
        txt_province_name.setText(vet?.province)
        txt_pc_name.setText(vet?.postcode)
        txt_phonet_name.setText(vet?.telephone)
        txt_email_name.setText(vet?.email)
        txt_phonetemergency_name.setText(vet?.emergencyPhone)
        // The title and button switch to edit wording only in edit mode.
        toolbar_title.setText(R.string.editveterinary)
        button.setText(R.string.edit)

    }

    @Throws(InterruptedException::class)
    fun saveVet(view: View) {
        var errormsj= ""
        var seguir = false


        // Conditions are tested in this order and only the first failure is reported. For example,
        // with both practice and city blank, only the practice error is shown.
        when {
            txt_practice_name.text.trim().isEmpty() -> {
                errormsj = resources.getString(R.string.practicename) + " - " + resources.getString(R.string.required_field)
            }
            ((txt_phonet_name.text.trim().length) in 1..7) -> {
                errormsj = resources.getString(R.string.telephone) + " - " + resources.getString(R.string.minimum_phone)
            }
            ((txt_phonetemergency_name.text.trim().length) in 1..7) -> {
                errormsj = resources.getString(R.string.emergency_phone) + " - " + resources.getString(R.string.minimum_phone)
            }
            (txt_email_name.text.toString().isNotEmpty() && !txt_email_name.text.contains("@")) -> {
                errormsj = resources.getString(R.string.email) + " - " + resources.getString(R.string.incorrect_format)
            }
            txt_veterinarian_name.text.trim().isEmpty() -> {
                errormsj = resources.getString(R.string.nameoftheveteirnarian) + " - " + resources.getString(R.string.required_field)
            }
            txt_city_name.text.trim().isEmpty() -> {
                errormsj = resources.getString(R.string.city) + " - " + resources.getString(R.string.required_field)
            }
            txt_street_name.text.trim().isEmpty() -> {
                errormsj = resources.getString(R.string.address) + " - " + resources.getString(R.string.required_field)
            }
            txt_pc_name.text.trim().isEmpty() -> {
                errormsj = resources.getString(R.string.postalcode) + " - " + resources.getString(R.string.required_field)
            }
            txt_province_name.text.trim().isEmpty() -> {
                errormsj = resources.getString(R.string.province) + " - " + resources.getString(R.string.required_field)
            }
            else -> {
                seguir = true
            }
        }
        // errormsj is set exactly when seguir stays false, so at most one of the toast or the save
        // happens.
        if (errormsj.isNotEmpty()) errormsj.toast(this, Toast.LENGTH_LONG)

        if (seguir){
            runBlocking {
                val vetToSave = if (vetid == -1){
                    // This visibility change comes just before finish, so it is not seen for long.
                    veterinary_delete_btn.visibility = View.GONE
                    // 0 is passed as the id of the new row.
                    Veterinary(
                            0,
                            txt_street_name.text.toString(),
                            txt_city_name.text.toString(),
                            txt_email_name.text.toString(),
                            txt_veterinarian_name.text.toString(),
                            txt_pc_name.text.toString(),
                            txt_practice_name.text.toString(),
                            txt_province_name.text.toString(),
                            txt_phonet_name.text.toString(),
                            txt_phonetemergency_name.text.toString()
                    )
                }else{
                    veterinary_delete_btn.visibility = View.VISIBLE
                    // If loadVet found no row, vet is null, vetToSave is null, and nothing is
                    // written, but the screen still finishes.
                    vet?.address = txt_street_name.text.toString()
                    vet?.city = txt_city_name.text.toString()
                    vet?.email = txt_email_name.text.toString()
                    vet?.name = txt_veterinarian_name.text.toString()
                    vet?.postcode = txt_pc_name.text.toString()
                    vet?.practice = txt_practice_name.text.toString()
                    vet?.province = txt_province_name.text.toString()
                    vet?.telephone = txt_phonet_name.text.toString()
                    vet?.emergencyPhone = txt_phonetemergency_name.text.toString()
                    // The same mutated object is returned, so update receives the loaded row with
                    // its id.
                    vet
                }

                // a new vet is inserted, an existing one is updated
                if (vetToSave != null) {
                    if (vetid == -1){
                        db?.veterinaryDao()?.insert(vetToSave)
                    } else {
                        db?.veterinaryDao()?.update(vetToSave)
                    }
                }


                // Runs after the write returns, and also when db is null and nothing was written.
                finish()


            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user must choose Delete or
     * Cancel.
     */
    fun onDeletedPressed(view: View) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.areyousuretoeliminatethevet))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.delete)) { _, _ ->
                    runBlocking {
                        // With no loaded vet, nothing is deleted but the screen still finishes.
                        vet?.let { db?.veterinaryDao()?.delete(it) }
                        finish()
                    }
                }
                .setNegativeButton(resources.getString(R.string.cancel))  { dialog, id -> dialog.dismiss() }

        val alert: AlertDialog = builder.create()
        alert.show()
    }
}
