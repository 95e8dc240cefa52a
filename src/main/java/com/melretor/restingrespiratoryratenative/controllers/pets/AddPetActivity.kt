/*
 * Lets the user create a new pet record or edit an existing one, including its name, breathing
 * limit and photo. onCreate reads a "petid" extra: when it is present the pet is loaded
 * synchronously and the form switches to edit mode, and otherwise the delete button is hidden. A
 * photo comes either from the camera, written to a temporary file in filesDir, or from the
 * gallery, loaded with Glide, after a media-read permission check. Both photo paths end by setting
 * mCameraFile. savePet then inserts or updates the pet through petDao, and the delete dialog
 * removes the pet together with its bpm rows.
 */
package com.melretor.restingrespiratoryratenative.controllers.pets

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import com.melretor.restingrespiratoryratenative.utils.RealPathUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File

import kotlinx.coroutines.runBlocking

class AddPetActivity : BaseActivity() {

    /**
     * Holds -1 when the intent carries no "petid" extra. getPetInfo uses it to load the pet, and
     * the delete dialog uses it to find the pet's bpm rows.
     */
    var petid: Int = 0
    /**
     * Set to true only by printInfoPet. savePet reads it to choose between update and insert.
     */
    var isEditMode: Boolean = false
    /**
     * Holds either "bpm" or "%". selectBpm and selectPromedio set it together with isBPM, and
     * savePet stores it on the pet.
     */
    private var breathingLimit: String = "bpm"
    private var isBPM: Boolean = true
    var pet: Pet? = null

    /**
     * Holds the photo chosen during this session, from either the camera or the gallery. When it
     * is null, no new photo was picked, so savePet keeps petPhoto, or falls back to "dog" for a
     * new pet.
     */
    var mCameraFile: File? = null
    /**
     * Holds a file path, or the value "dog", which printInfoPet shows as the bundled dog drawable.
     */
    var petPhoto: String = ""
    /**
     * captureImage and getTmpFileUri set both temporary fields before the camera launches, so
     * takeImageResult can find the file the camera wrote.
     */
    private var latestTmpUri: Uri?  = null
    private var latestTmpFile: File? = null

    companion object {
        /**
         * These codes are passed to requestPermissions and matched again in
         * onRequestPermissionsResult, so that the grant resumes the right action.
         */
        const val CODIGO_PERMISO_READ_EXTERNAL_STORAGE_TAKE_IMAGE = 1
        const val CODIGO_PERMISO_READ_EXTERNAL_STORAGE_GALLERY = 2
    }

    private val selectImageFromGalleryResult =
        registerForActivityResult(ActivityResultContracts.GetContent()) {
            // The result is null when the user cancels the picker, and in that case nothing
            // changes.
            it?.let {
                Glide
                    .with(this)
                    .asBitmap()
                    .load(it)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onLoadCleared(placeholder: Drawable?) {}

                        // Glide decodes the image asynchronously, so the preview and mCameraFile
                        // are only set once the bitmap is ready. If RealPathUtil returns null, the
                        // File is named "dog", and its path "dog" later shows as the default
                        // drawable.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            findViewById<ImageView>(R.id.add_pet_photo).setImageBitmap(resource)
                            mCameraFile = File(RealPathUtil.getRealPath(applicationContext, it) ?: "dog")
                        }
                    })
            }
        }

    private val takeImageResult = registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->

        if (isSuccess) {
            // latestTmpUri and latestTmpFile are set in captureImage before the launch, so on
            // success they point at the file the camera just wrote, which becomes the photo.
            mCameraFile = latestTmpFile
            // Glide loads the captured image straight from the content URI into the preview.
            this.latestTmpUri?.let {
                Glide
                    .with(this)
                    .asBitmap()
                    .load(it)
                    .into(findViewById(R.id.add_pet_photo))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_pet)

        // Check if intent has petID
        petid = intent.getIntExtra("petid", -1)
        // A pet id of -1 means a new pet, so there is nothing to load and no pet to delete.
        if (petid != -1) {
            getPetInfo()
        } else {
            findViewById<ImageButton>(R.id.add_pet_delete_btn).visibility = View.GONE
        }

        // For Hebrew, the name field is set to right-to-left, while the two limit rows are forced
        // to left-to-right layout.
        if (isHebrew) {
            findViewById<EditText>(R.id.add_pet_txt_name).textDirection = View.TEXT_DIRECTION_ANY_RTL
            findViewById<EditText>(R.id.add_pet_txt_name).textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            findViewById<LinearLayout>(R.id.layout_maximum_breath).layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<LinearLayout>(R.id.layout_maxium_change).layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    fun getPetInfo() {
        // runBlocking holds the main thread until findById returns. If no row matches, pet stays
        // null, yet printInfoPet still runs and turns on edit mode.
        runBlocking {
            pet = db?.petDao()?.findById(petid)

            //Print info in screen
            printInfoPet()
        }
    }

    /**
     * Fills the form from pet. Any breathingLimit other than "bpm" selects percent mode, and the
     * view passed to the select methods is ignored. Copying the stored photo into petPhoto lets
     * savePet keep the existing photo when no new one is picked.
     */
    fun printInfoPet() {
        isEditMode = true
        findViewById<EditText>(R.id.add_pet_txt_name).setText(pet?.name)
        findViewById<EditText>(R.id.add_pet_maximum_breath_text).setText(pet?.rateLimit)
        findViewById<EditText>(R.id.add_pet_maximum_average_text).setText(pet?.percentRateLimit)

        if (pet?.breathingLimit == "bpm") {
            selectBpm(findViewById<EditText>(R.id.add_pet_txt_name))
        } else {
            selectPromedio(findViewById<EditText>(R.id.add_pet_txt_name))
        }

        if (pet?.photo == "dog") {
            findViewById<ImageView>(R.id.add_pet_photo).setImageResource(R.drawable.dog)
        } else {
            val imageBitmap = BitmapFactory.decodeFile(pet?.photo)
            findViewById<ImageView>(R.id.add_pet_photo).setImageBitmap(imageBitmap)
        }

        petPhoto = pet?.photo.toString()

        findViewById<Button>(R.id.add_pet_btn).text = resources.getString(R.string.edit)
    }

    fun pickProfileImage(view: View) {
        // Each row of the dialog requests the permission with its own code and then closes the
        // dialog. The positive button only dismisses it.
        val alertDialog = AlertDialog.Builder(this).create()
        val dialogView = layoutInflater.inflate(R.layout.dialog_select_image, null)
        alertDialog.setTitle(R.string.select_image_from)
        alertDialog.setView(dialogView)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.cancel)) { dialog, which ->
            dialog.dismiss()
        }
        alertDialog.show()

        dialogView.findViewById<LinearLayout>(R.id.dialogCamaraItem)
            .setOnClickListener {
            getPermisions(CODIGO_PERMISO_READ_EXTERNAL_STORAGE_TAKE_IMAGE)
            alertDialog.dismiss()
        }

        dialogView.findViewById<LinearLayout>(R.id.dialogGalleryItem)
            .setOnClickListener {
            getPermisions(CODIGO_PERMISO_READ_EXTERNAL_STORAGE_GALLERY)
            alertDialog.dismiss()
        }

    }

    fun getPermisions(idPermiso: Int) {
        // Validar version SDK: desde SDK 33 se usa READ_MEDIA_IMAGES
        val permiso = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.READ_MEDIA_IMAGES
        } else {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        }
        // If the permission is already granted, the action runs at once. Otherwise the request
        // dialog is shown, and onRequestPermissionsResult continues with the same code.
        if (ContextCompat.checkSelfPermission(this, permiso) == PackageManager.PERMISSION_GRANTED) {
            // PERMISO YA OTORGADO
            if (idPermiso == CODIGO_PERMISO_READ_EXTERNAL_STORAGE_TAKE_IMAGE) {
                captureImage()
            } else {
                chooseImageGallery()
            }

        } else {
            // LANZAR EL DIALOG NATIVA DE SOLICITUD DE PERMISO
            ActivityCompat.requestPermissions(this, arrayOf(permiso), idPermiso)
        }
    }

    /**
     * Highlights the bpm row and its check mark and dims the percent row. The view parameter is
     * unused, so any view can be passed.
     */
    fun selectBpm(view: View) {
        findViewById<LinearLayout>(R.id.add_pet_maximum_breath_layer).setBackgroundResource(R.color.primary)
        findViewById<LinearLayout>(R.id.add_pet_maximum_average_layer).setBackgroundResource(R.color.secondary)

        findViewById<ImageView>(R.id.check_practice).setImageResource(R.drawable.checkok)
        findViewById<ImageView>(R.id.add_pet_check_img_maximum_average).setImageResource(R.drawable.checknone)

        breathingLimit = "bpm"
        isBPM = true
    }

    /**
     * The mirror of selectBpm, which switches the limit to "%".
     */
    fun selectPromedio(view: View) {
        findViewById<LinearLayout>(R.id.add_pet_maximum_breath_layer).setBackgroundResource(R.color.secondary)
        findViewById<LinearLayout>(R.id.add_pet_maximum_average_layer).setBackgroundResource(R.color.primary)

        findViewById<ImageView>(R.id.check_practice).setImageResource(R.drawable.checknone)
        findViewById<ImageView>(R.id.add_pet_check_img_maximum_average).setImageResource(R.drawable.checkok)

        breathingLimit = "%"
        isBPM = false
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it.
     */
    fun onDeletedPressed(view: View) {
        // Alert Confirm Delete Pet
        val builder = android.app.AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.areyousuretoeliminatethepet))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.delete)) { dialog, id ->
                runBlocking {
                    pet?.let {
                        db?.petDao()?.delete(it)
                    }
                    val bpms = db?.bpmDao()?.findByPetId(petid)
                    if (bpms != null) {
                        for (bpm in bpms) {
                            db?.bpmDao()?.delete(bpm)
                        }
                    }
                    finish()
                }
            }
            .setNegativeButton(resources.getString(R.string.cancel)) { dialog, id ->
                dialog.dismiss()
            }
        val alert = builder.create()
        alert.show()
    }

    fun savePet(view: View) {
        // The name must contain at least one non-whitespace character. For example, "  " fails
        // this check and shows the required-name dialog.
        if (findViewById<EditText>(R.id.add_pet_txt_name).text.isNotEmpty() && !findViewById<EditText>(R.id.add_pet_txt_name).text.isBlank()) {
            if (!isEditMode) {
                runBlocking {
                    if (mCameraFile != null) {
                        petPhoto = mCameraFile?.path.toString()
                    } else {
                        petPhoto = "dog"
                    }

                    // A new pet is built with id 0. The maximum-breath text fills two constructor
                    // slots, and the unused slots get empty strings.
                    pet = Pet(
                        0,
                        breathingLimit,
                        "",
                        findViewById<EditText>(R.id.add_pet_maximum_breath_text).text.toString(),
                        findViewById<EditText>(R.id.add_pet_txt_name).text.toString(),
                        "",
                        "",
                        "",
                        findViewById<EditText>(R.id.add_pet_maximum_average_text).text.toString(),
                        petPhoto,
                        findViewById<EditText>(R.id.add_pet_maximum_breath_text).text.toString(),
                        "",
                        ""
                    )
                    pet?.let {
                        db?.petDao()?.insert(it)
                    }

                    finish()
                }
            } else {
                // Update pet
                runBlocking {
                    // In edit mode petPhoto starts as the loaded photo and is replaced only when a
                    // new photo was picked.
                    if (mCameraFile != null) {
                        petPhoto = mCameraFile?.path.toString()
                    }
                    pet?.breathingLimit = breathingLimit
                    pet?.name = findViewById<EditText>(R.id.add_pet_txt_name).text.toString()
                    pet?.rateLimit =
                        findViewById<EditText>(R.id.add_pet_maximum_breath_text).text.toString()
                    pet?.percentRateLimit =
                        findViewById<EditText>(R.id.add_pet_maximum_average_text).text.toString()
                    // maxRate is given the same maximum-breath text as rateLimit.
                    pet?.maxRate =
                        findViewById<EditText>(R.id.add_pet_maximum_breath_text).text.toString()
                    pet?.photo = petPhoto
                    pet?.let {
                        db?.petDao()?.update(it)
                    }

                    finish()
                }
            }

        } else {
            val builder = android.app.AlertDialog.Builder(this)
            // The neutral button has an empty handler, so pressing it only closes the dialog.
            builder.setTitle("Heart2Heart")
            builder.setMessage(resources.getString(R.string.the_name_is_required))
            builder.setNeutralButton(resources.getString(R.string.confirm)) { dialog, which ->

            }
            builder.show()
        }
    }

    private fun chooseImageGallery() {
        selectImageFromGalleryResult.launch("image/*")
    }

    private fun captureImage() {
        // launchWhenStarted waits until the activity is at least STARTED before it creates the
        // file and launches the camera.
        lifecycleScope.launchWhenStarted {
            getTmpFileUri().let { uri ->
                latestTmpUri = uri
                takeImageResult.launch(uri)
            }
        }
    }

    private fun getTmpFileUri(): Uri {
        // createTempFile already creates the file in filesDir, which the system does not clear
        // like the cache. It becomes mCameraFile, the photo savePet saves, only once the camera
        // reports success.
        val tmpFile = File.createTempFile("img_", ".png", filesDir).apply {
            // createTempFile has already created the file, so this call finds the file in place.
            createNewFile()
            deleteOnExit()
        }
        latestTmpFile = tmpFile

        // The authority has to match the FileProvider configured for the app, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(applicationContext, "com.melretor.restingrespiratoryratenative.provider", tmpFile)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Stop if the array is empty
        if (grantResults.isEmpty()) return

        // If the permission was granted, execute the corresponding action
        if (requestCode == CODIGO_PERMISO_READ_EXTERNAL_STORAGE_TAKE_IMAGE) {
            // Only one permission is requested each time, so checking the first result is enough.
            // Each request code shows its own message on denial.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureImage()
            } else {
                Toast.makeText(this, getString(R.string.permission_camera), Toast.LENGTH_SHORT).show()
            }
        }

        if (requestCode == CODIGO_PERMISO_READ_EXTERNAL_STORAGE_GALLERY) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseImageGallery()
            } else {
                Toast.makeText(this, getString(R.string.permission_storage), Toast.LENGTH_SHORT).show()
            }
        }

    }


    fun onInfoPressed(view: View) {
        // Opens PetInfoActivity without extras, and this screen stays on the back stack.
        startActivity(Intent(this, PetInfoActivity::class.java))
    }
}
