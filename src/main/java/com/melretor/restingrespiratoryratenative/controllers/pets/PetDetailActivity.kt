/*
 * Shows one pet's breathing-rate logs as a bar chart and a swipeable list, together with its rate
 * limit, average, reminder and linked vets, and exports the chart and list as a PDF to view or
 * email. onResume calls getPetInfo, which loads the pet by id and, when it exists, runs
 * printInfoPet to rebuild every section from the database, so data changed while the screen was
 * away is shown on return. Shared fields carry results from one step to the next: bpmPoints,
 * average and maxBPM are filled before the chart and list read them, and numLogs limits only the
 * chart. Deleting a log or choosing a log range calls getPetInfo again. removeVet edits the pet's
 * pipe-separated vet ids and updates the vet list in place. Both share buttons check the storage
 * permission below Android 13 before createPdfFile, which onRequestPermissionsResult also calls
 * once the permission is granted.
 */
package com.melretor.restingrespiratoryratenative.controllers.pets

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.controllers.bpmcount.BPMCheckActivity
import com.melretor.restingrespiratoryratenative.controllers.bpmcount.InfoBPMActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.adapter.BpmAdapter
import com.melretor.restingrespiratoryratenative.controllers.pets.chart.CustomYAxisRender
import com.melretor.restingrespiratoryratenative.controllers.veterinary.VeterinaryActivity
import com.melretor.restingrespiratoryratenative.controllers.veterinary.adapter.VetAdapter
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary
import com.melretor.restingrespiratoryratenative.utils.PetMarkerView
import com.melretor.restingrespiratoryratenative.utils.toast
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.material.imageview.ShapeableImageView
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking

class PetDetailActivity : BaseActivity() {

    /**
     * Axis labels, one per log, rebuilt by printCharts on each refresh. The x-axis formatter reads
     * them by bar index, so their order must follow the bars' x values.
     */
    var dates: ArrayList<String> = ArrayList()
    /**
     * Pet id from the "petid" intent extra, or 0 when the extra is absent. If no pet has this id,
     * getPetInfo closes the screen.
     */
    var petid = 0
    var pet: Pet? = null
    /**
     * All logs for the pet, as findByPetId returns them. The list starts empty and keeps its
     * previous value when the query yields null.
     */
    private var bpmPoints: List<Bpm> = emptyList()
    /**
     * How many of the latest logs the chart shows: 7, 15 or 30, or -1 for all. The default is 7
     * until onCreate or showLogsOptions sets it.
     */
    private var numLogs = 7
    /**
     * Alert limit set by getMaxBreathRate. setColor paints bars at or above it red, and the chart
     * draws it as a limit line.
     */
    private var maxBPM = 0
    /**
     * Integer mean of up to five logs, or 0 when the pet has three or fewer. getMaxBreathRate
     * treats 0 as having no average.
     */
    var average = 0
    private var vetAdapter: VetAdapter? = null
    /**
     * Records which share button was pressed. createPdfFile may run later from
     * onRequestPermissionsResult, and it reads this flag to decide whether to open the PDF or
     * email it.
     */
    private var shareWithVet = false
    /**
     * Assigned only in showLogsOptions.
     */
    private lateinit var myDialog: AlertDialog
    /**
     * Vets linked to the pet, in the order their ids appear in pet.veterinaries. removeVet and the
     * email chooser in createPdfFile both index it by position.
     */
    var vets = arrayListOf<Veterinary>()
    /**
     * Set to this activity by printBpmList and getVeterinaries, and null until printInfoPet has
     * run once. onEditPressed and the vet chooser in createPdfFile build on it.
     */
    var context: Context? = null

    var bpmAdapter: BpmAdapter? = null

    /**
     * Only sets the layout and the log-range label. Loading is left to onResume, which Android
     * runs after onCreate whenever the screen comes to the front.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pet_detail)

        petid = intent.getIntExtra("petid", 0)


        // mNumlogs holds the saved range as text. An empty value leaves numLogs at 7 and the label
        // as it is in the layout. A non-empty value must be an integer, because toInt throws
        // otherwise.
        if(mNumlogs.isNotEmpty()){
            numLogs = mNumlogs.toInt()
            // There are three label formats. The Japanese and Korean string holds a "$1"
            // placeholder that is replaced by the count, Hebrew puts the count before the word,
            // and other locales put it after. Any value other than 7, 15 or 30, such as the -1
            // saved for all logs, becomes -1 with the all-logs label.
            if (isJapanese || isSouthKorea) {
                when (numLogs) {
                    7 -> {
                        numLogs = 7
                        findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.last).replace("$1","" + numLogs, true)
                    }
                    15 -> {
                        numLogs = 15
                        findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.last).replace("$1","" + numLogs, true)
                    }
                    30 -> {
                        numLogs = 30
                        findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.last).replace("$1","" + numLogs, true)
                    }
                    else -> {
                        numLogs = -1
                        findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.all_logs)
                    }
                }
            } else {
                if (isHebrew) {
                    when (numLogs) {
                        7 -> {
                            numLogs = 7
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = "7 " + resources.getString(R.string.last)
                        }
                        15 -> {
                            numLogs = 15
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = "15 " + resources.getString(R.string.last)
                        }
                        30 -> {
                            numLogs = 30
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = "30 " + resources.getString(R.string.last)
                        }
                        else -> {
                            numLogs = -1
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.all_logs)
                        }
                    }
                } else {
                    when (numLogs) {
                        7 -> {
                            numLogs = 7
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.last) + " 7"
                        }
                        15 -> {
                            numLogs = 15
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.last) + " 15"
                        }
                        30 -> {
                            numLogs = 30
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.last) + " 30"
                        }
                        else -> {
                            numLogs = -1
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.all_logs)
                        }
                    }
                }
            }
        }

    }

    /**
     * Rebuilding on every resume means edits made in the screens opened from here, such as the
     * pet, reminder or vets, appear as soon as the user comes back.
     */
    override fun onResume() {
        super.onResume()
        getPetInfo()

    }

    private fun getPetInfo() {
        runBlocking {
            // runBlocking waits on this thread until the suspend query returns, so pet is set
            // before the null check below.
            pet = db?.petDao()?.findById(petid)
            if (pet == null) {
                // With no matching pet there is nothing to show, so the screen closes and
                // printInfoPet is never reached.
                finish()
            } else {
                printInfoPet()
            }
        }
    }

    private fun printInfoPet() {
        findViewById<TextView>(R.id.pet_toolbar_title).text = pet?.name

        // "dog" and the empty string both mean there is no photo file, and the bundled dog image
        // is shown. Any other value, including null, takes the first branch and is decoded as a
        // file path.
        if (pet?.photo != "dog" && pet?.photo != "") {
            findViewById<ShapeableImageView>(R.id.pet_photo).setImageBitmap(
                BitmapFactory.decodeFile(
                    pet?.photo
                )
            )
        } else {
            findViewById<ShapeableImageView>(R.id.pet_photo).setImageResource(R.drawable.dog)
        }
        // The order matters. getAverageBreathRate loads bpmPoints and sets average.
        // getMaxBreathRate reads average in percent mode to set maxBPM. printCharts and
        // printBpmList then use bpmPoints and maxBPM for bar colours, limit lines and the adapter.
        getAverageBreathRate()
        getMaxBreathRate()
        setReminderState()
        getVeterinaries()
        printCharts()
        printBpmList()
    }

    private fun printCharts() {
        System.out.print("Num bpms ${bpmPoints.size}")
        val chart = findViewById<BarChart>(R.id.pet_chart)
        val colors = ArrayList<Int>()
        // With no logs the chart is hidden, and its data, formatter and limit lines are left as
        // they were.
        if (bpmPoints.isNotEmpty()) {
            chart.visibility = View.VISIBLE
            val result: ArrayList<BarEntry> = ArrayList()
            dates = ArrayList()

            bpmPoints.forEachIndexed {index, element ->
                val hourMin = element.dateChart.split(".")
                if (hourMin.size == 2) {
                    val hour = hourMin[1]
                    // Lower-case English month keys are replaced one after another by localized
                    // names. Both "aug" and "ago" map to August. Each replace is case-sensitive
                    // and changes every match anywhere in the text.
                    val date = hourMin[0].replace("jan",resources.getString(R.string.Jan)).replace("feb",resources.getString(R.string.Feb))
                        .replace("mar",resources.getString(R.string.Mar)).replace("apr",resources.getString(R.string.Apr)).replace("may",resources.getString(R.string.May))
                        .replace("jun",resources.getString(R.string.Jun)).replace("jul",resources.getString(R.string.Jul)).replace("aug",resources.getString(R.string.Aug))
                        .replace("ago",resources.getString(R.string.Aug)).replace("sept",resources.getString(R.string.Sep)).replace("oct",resources.getString(R.string.Oct))
                        .replace("nov",resources.getString(R.string.Nov)).replace("dec",resources.getString(R.string.Dec))
                    if (isHungary) {
                        dates.add("$date $hour")
                    } else {
                        dates.add("$hour $date")
                    }

                } else {
                    var date = element.dateChart.replace("jan",resources.getString(R.string.Jan)).replace("feb",resources.getString(R.string.Feb))
                        .replace("mar",resources.getString(R.string.Mar)).replace("apr",resources.getString(R.string.Apr)).replace("may",resources.getString(R.string.May))
                        .replace("jun",resources.getString(R.string.Jun)).replace("jul",resources.getString(R.string.Jul)).replace("aug",resources.getString(R.string.Aug))
                        .replace("ago",resources.getString(R.string.Aug)).replace("sept",resources.getString(R.string.Sep)).replace("oct",resources.getString(R.string.Oct))
                        .replace("nov",resources.getString(R.string.Nov)).replace("dec",resources.getString(R.string.Dec))
                    // Swaps the first two space-separated words and drops any words after them, so
                    // "5 Jan" becomes "Jan 5". The text needs at least one space, because indexing
                    // [1] throws otherwise.
                    date = date.split(" ")[1] + " " + date.split(" ")[0]
                    dates.add(date)
                }
            }

            // Reversed for Hebrew, where the bars below are laid out right to left.
            if(isHebrew && dates.size > 1){
                dates = ArrayList(dates.reversed())
            }

            val newlist = ArrayList<Bpm>()
            // Takes at most numLogs entries from the end of bpmPoints, walking backwards, then
            // reverses them so the bars run oldest to newest. With 10 logs and numLogs 7, indices
            // 9 down to 3 are taken and drawn as 3..9. With fewer logs than numLogs, maxPos drops
            // below 0 and nothing more is added.
            var maxPos = bpmPoints.size - 1
            val selected: List<Bpm>
            // -1 copies every log in stored order.
            if (numLogs == -1) {
                bpmPoints.forEach { element ->
                    newlist.add(element)
                }
                selected = newlist
            } else {
                for (i in 1..numLogs) {
                    // maxPos >= 0 stops the walk once the first log has been passed. The size
                    // check always holds, since maxPos starts at size - 1 and only goes down.
                    if (bpmPoints.size >= maxPos && maxPos >= 0) {
                        newlist.add(bpmPoints[maxPos])
                    }
                    maxPos--
                }
                selected = newlist.reversed()
            }
            if (!isHebrew) {
                // The labels follow the same logs as the bars: the last selected.size of dates.
                dates = ArrayList(dates.takeLast(selected.size))
                var count = 0
                // Bars sit at x = 0, 1, 2 … in selected order. Each is coloured by setColor
                // against maxBPM and carries the dates list as its entry data.
                selected.forEach { element ->
                    val dat = BarEntry(count.toFloat(), element.bpm.toFloat(), dates)
                    count++
                    result.add(dat)
                    colors.add(setColor(element.bpm.toFloat()))
                }
            } else {


                // For Hebrew the x values count down instead: the first selected log gets
                // selected.size - 1 and the last gets 0, so the newest bar is drawn at the left.
                var count = selected.size - 1
                selected.forEach { element ->
                    val dat = BarEntry(count.toFloat(), element.bpm.toFloat(), dates)
                    count--
                    result.add(dat)
                    colors.add(setColor(element.bpm.toFloat()))
                }
            }

            val set1 = BarDataSet(result, resources.getString(R.string.BPM))
            set1.colors = colors
            val data = BarData(set1)
            chart.data = data

            // Labels each bar from dates by its integer x. Any value below 1, negative ones
            // included, maps to index 0, and an index past the end of dates gives an empty label.
            chart.xAxis.valueFormatter = object : ValueFormatter() {
                override fun getAxisLabel(value: Float, axis: AxisBase?): String {

                    var indexForPos = value.toInt()
                    if (value < 1) indexForPos = 0
                    return if (dates.size > indexForPos) dates[indexForPos] else ""
                }
            }

            chart.axisRight.isEnabled = false
            chart.legend.isEnabled = false
            chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
            // A granularity of 1 allows at most one label per whole x step, which matches one bar
            // per index.
            chart.xAxis.granularity = 1f
            // There are two horizontal lines: maxBPM in blue and the average in green. When the
            // pet has three or fewer logs, average is 0 and the green line sits at 0.
            val maxRateLine = LimitLine(maxBPM.toFloat(), resources.getString(R.string.maximumrate))
            maxRateLine.lineColor = ContextCompat.getColor(applicationContext, R.color.bluechart)
            maxRateLine.lineWidth = 2f
            maxRateLine.labelPosition = LimitLine.LimitLabelPosition.LEFT_TOP
            maxRateLine.textSize = 14f
            maxRateLine.textColor = ContextCompat.getColor(applicationContext, R.color.bluechart)

            val averageLine = LimitLine(average.toFloat(), resources.getString(R.string.averagebreathrate))
            averageLine.lineColor = ContextCompat.getColor(applicationContext, R.color.greenchart)
            averageLine.lineWidth = 2f
            averageLine.labelPosition = LimitLine.LimitLabelPosition.LEFT_TOP
            averageLine.textSize = 14f
            averageLine.textColor = ContextCompat.getColor(applicationContext, R.color.greenchart)


            chart.rendererLeftYAxis =
                CustomYAxisRender(
                    chart.viewPortHandler,
                    chart.axisLeft,
                    chart.getTransformer(chart.axisLeft.axisDependency)
                )
            // printCharts runs on every refresh, so existing limit lines are removed first.
            // Otherwise each call would add another copy of both lines.
            chart.axisLeft.removeAllLimitLines()
            chart.axisLeft.addLimitLine(maxRateLine)
            chart.axisLeft.addLimitLine(averageLine)

            // The chart draws PetMarkerView over the highlighted bar.
            val mv = PetMarkerView(this@PetDetailActivity, R.layout.marker_layout)
            chart.marker = mv

            chart.description.isEnabled = false
            // For Hebrew the y axis and both limit lines move to the right side and the left axis
            // is hidden. The right-side lines are cleared first for the same reason as the left
            // ones.
            if(isHebrew){
                chart.axisRight.isEnabled = true
                chart.axisLeft.isEnabled = false

                chart.axisRight.removeAllLimitLines()
                chart.axisRight.addLimitLine(maxRateLine)
                chart.axisRight.addLimitLine(averageLine)
                chart.rendererRightYAxis =
                    CustomYAxisRender(
                        chart.viewPortHandler,
                        chart.axisRight,
                        chart.getTransformer(chart.axisRight.axisDependency)
                    )
            }

        } else {
            chart.visibility = View.GONE
        }
    }

    private fun printBpmList() {
        context = this
        // The list always shows every log in bpmPoints, whatever numLogs is. Swipe positions
        // therefore index bpmPoints directly in removeBpm.
        bpmAdapter = BpmAdapter(bpmPoints, maxBPM, isJapanese, isSouthKorea, isHungary, isHebrew)
        findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view).adapter = bpmAdapter
        if (bpmPoints.isNotEmpty()) {
            findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view).visibility = View.VISIBLE
            val params = findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view).layoutParams
            // Sets the list height to 395 px per log, so 4 logs give 1580 px. createPdfFile
            // captures the RecyclerView at whatever size it has been laid out to.
            params.height = bpmPoints.size * 395
            findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view).layoutParams = params
        } else {
            findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view).visibility = View.GONE
        }

        // The !! makes a missing drawable throw here, at setup, rather than later inside
        // onChildDraw.
        val trashBinIcon = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_baseline_delete_24,
            null
        )!!

        // Adding Swipe to delete
        val bpmSwipeCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(0, 0 or ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                // A swipe only asks for confirmation, and the log is deleted in removeBpm after
                // Delete. Cancelling calls notifyDataSetChanged, which draws the swiped-away row
                // back in place. setCancelable(false) leaves one of the two buttons as the only
                // way out.
                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder,
                    direction: Int
                ) {
                    val alertDialogBuilder = AlertDialog.Builder(this@PetDetailActivity)
                    alertDialogBuilder.setMessage(resources.getString(R.string.are_you_sure_you_want_to_delete_this_breath))
                        .setCancelable(false)
                        .setPositiveButton(resources.getString(R.string.delete)) { _, _ ->
                            removeBpm(viewHolder.adapterPosition)
                        }
                        .setNegativeButton(resources.getString(R.string.no)) { dialog, which ->
                            dialog.dismiss()
                            // Without this refresh the row would stay swiped off the screen after
                            // cancelling.
                            bpmAdapter?.notifyDataSetChanged()
                        }

                    val alert = alertDialogBuilder.create()
                    alert.show()
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    // During a left swipe dX is negative. The clip covers the strip between the
                    // row's right edge and the point dX pixels in from it, and that strip is
                    // filled red.
                    c.clipRect(
                        viewHolder.itemView.right + dX.toInt(),
                        viewHolder.itemView.top,
                        viewHolder.itemView.right,
                        viewHolder.itemView.bottom
                    )
                    c.drawColor(Color.RED)

                    // Centres the icon vertically and insets it from the right by the same margin.
                    // For example, a 300 px row with a 72 px icon gives a margin of 114: top is
                    // row top + 114 and left is width − 72 − 114.
                    val xMarkMargin =
                        (viewHolder.itemView.height - trashBinIcon.intrinsicHeight) / 2

                    val xMarkTop = viewHolder.itemView.top + xMarkMargin
                    val xMarkLeft =
                        viewHolder.itemView.width - trashBinIcon.intrinsicWidth - xMarkMargin
                    val xMarkRight = xMarkLeft + trashBinIcon.intrinsicHeight
                    val xMarkBottom = xMarkTop + trashBinIcon.intrinsicHeight

                    trashBinIcon.bounds =
                        Rect(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom)
                    trashBinIcon.draw(c)
                    // super translates the row by dX after the red background and icon have been
                    // drawn beneath it.
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                }
            }

        val bpmTouchHelper = ItemTouchHelper(bpmSwipeCallback)
        bpmTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view))
    }

    /**
     * position is the swiped row's adapter position and must be a valid index into bpmPoints.
     * RecyclerView.NO_POSITION (-1), or any value past the end, makes the lookup throw.
     */
    fun removeBpm(position: Int) {
        runBlocking {
            // The swiped adapter position is an index into bpmPoints. getPetInfo then reloads the
            // logs, average, limit, chart and list from the database.
            db?.bpmDao()?.delete(bpmPoints[position])
            findViewById<BarChart>(R.id.pet_chart).invalidate()
            getPetInfo()
        }
    }

    /**
     * Values strictly below maxBPM get the primary colour, and values equal to or above it get
     * red. With maxBPM 36, a bar of 35 is primary and a bar of 36 is red. With maxBPM 0, every
     * non-negative value is red.
     */
    private fun setColor(value: Float): Int {
        if (value < maxBPM) {
            return ContextCompat.getColor(applicationContext, R.color.primary)
        } else {
            return ContextCompat.getColor(applicationContext, R.color.red)
        }
    }

    /**
     * Opens AddPetActivity with this pet's id. The details are reloaded through onResume on
     * return.
     */
    fun onEditPressed(view: View) {
        startActivity(
            Intent(context, AddPetActivity::class.java).putExtra(
                "petid",
                petid
            )
        )
    }

    /**
     * pet.veterinaries holds vet ids joined by "|". Empty pieces are skipped. A piece that is not
     * an integer, or a lookup that throws, is printed and skipped, and an id with no matching row
     * is dropped. For example, "3||7" looks up 3 and 7.
     */
    private fun getVeterinaries() {
        runBlocking {
            context = this@PetDetailActivity
            vets = arrayListOf()
            val vetsSplit = pet?.veterinaries?.split("|")
            vetsSplit?.forEach { vet ->
                if (vet != "") {
                    try {
                        val vetObj = db?.veterinaryDao()?.findById(vet.toInt())
                        if (vetObj != null) {
                            vets.add(vetObj)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
            vetAdapter = VetAdapter(
                vets,
                VetSelectedListener(this@PetDetailActivity),
                isThai,
                isHebrew
            )
            findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).adapter =
                vetAdapter;
            if (vets.size > 0) {
                findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).visibility =
                    View.VISIBLE
                val params =
                    findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).layoutParams
                // Sets the list height to 295 px per vet row, so 2 vets give 590 px. An empty list
                // is hidden instead.
                params.height = vets.size * 295
                findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).layoutParams =
                    params;
            } else {
                findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).visibility =
                    View.GONE
            }

            val trashBinIcon = ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_baseline_delete_24,
                null
            )!!

            // Adding Swipe to delete vet
            val vetSwipeCallback: ItemTouchHelper.SimpleCallback =
                MyCallback(this@PetDetailActivity, trashBinIcon)

            val vetTouchHelper = ItemTouchHelper(vetSwipeCallback)
            vetTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view))
        }
    }

    /**
     * Rebuilds the id string without the removed vet's uniqueId, saves the pet, and then drops the
     * row from vets and the adapter. For example, "3|7|9" without 7 gives "3|9". position must be
     * a valid index into vets, and it is read in each loop step before removeAt.
     */
    fun removeVet(position: Int) {
        runBlocking {
            var newIds = StringBuilder()
            pet?.veterinaries?.split("|")?.forEach { id ->
                if (id != vets[position].uniqueId.toString()) {
                    if (newIds.isNotEmpty()) newIds.append("|")
                    newIds.append(id)
                }
            }
            // The pet is saved before the list changes, so the next getPetInfo rebuilds the same
            // shortened list from the database.
            pet?.veterinaries = newIds.toString()
            pet?.let { db?.petDao()?.update(it) }
            vets.removeAt(position)
            vetAdapter?.notifyItemRemoved(position)
            // Keeps the list height at 295 px per remaining vet, or hides the list when the last
            // vet is removed.
            if (vets.size > 0) {
                findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).visibility =
                    View.VISIBLE
                val params =
                    findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).layoutParams
                params.height = vets.size * 295
                findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).layoutParams =
                    params;
            } else {
                findViewById<RecyclerView>(R.id.pet_detail_veterinary_recycler_view).visibility =
                    View.GONE
            }
        }
    }

    /**
     * notificationState is split on "|" into type, dayOrDate, time and menAt, and any missing
     * field becomes an empty string. An empty notificationId hides the reminder row. Type 0 shows
     * the everyday text with menAt, 1 the weekly text with time and menAt, and 2 the monthly text
     * with time and menAt. Any other type leaves the text empty.
     */
    private fun setReminderState() {
        val state = pet?.notificationState?.split("|")
        if (pet?.notificationId == "") {
            findViewById<LinearLayout>(R.id.pet_detail_layout_reminder).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.pet_detail_layout_reminder).visibility = View.VISIBLE
            findViewById<TextView>(R.id.pet_detail_text_reminder).text = ""
            var typeOfReminder = 0
            // A non-null split result always has at least one piece. The first piece must be an
            // integer, because toInt throws otherwise; this includes the single empty piece from
            // an empty notificationState.
            if(!state.isNullOrEmpty()){
                if(state.isNotEmpty()){
                    typeOfReminder = state[0].toInt()
                }

            }

            val dayOrDate = if(!state.isNullOrEmpty() && state.size > 1) state[1] else ""
            val time = if(!state.isNullOrEmpty() && state.size > 2) state[2] else ""
            val menAt = if(!state.isNullOrEmpty() && state.size > 3) state[3] else ""
            when (typeOfReminder) {
                0 -> {
                    findViewById<TextView>(R.id.pet_detail_text_reminder).text = resources.getString(R.string.everyday) + " - " + menAt
                }
                1 -> {
                    findViewById<TextView>(R.id.pet_detail_text_reminder).text = resources.getString(R.string.everyweek) + " " + time + " " + menAt
                }
                2 -> {
                    findViewById<TextView>(R.id.pet_detail_text_reminder).text = resources.getString(R.string.everymonth) + " -  " + time + " - " + menAt
                }
            }
        }
    }

    /**
     * Picks the limit by mode. A breathingLimit of "bpm" uses the fixed rateLimit. Otherwise the
     * limit comes from the average when one exists, and falls back to rateLimit when average is 0.
     * In the fixed branches an empty rateLimit gives 1 and a non-numeric one gives 0, while the
     * label shows rateLimit as typed.
     */
    private fun getMaxBreathRate() {
        var maxRespirationRate = 0
        if (pet?.breathingLimit == "bpm") {
            findViewById<TextView>(R.id.pet_detail_breath_rate).text = pet?.rateLimit + " " + resources.getString(R.string.BPM)
            maxRespirationRate = if (pet?.rateLimit != "") {
                pet?.rateLimit?.toIntOrNull() ?: 0
            } else {
                1
            }
            maxBPM = maxRespirationRate
        } else if (average != 0) {
            // Percent mode shows the computed limit, not the stored rateLimit.
            var maxPercent = pet?.percentRateLimit?.toIntOrNull() ?: 1
            // In percent mode the limit is the average raised by percentRateLimit percent, in
            // integer maths. Average 30 with 20 percent gives 30 + 600/100 = 36. A null, empty or
            // non-numeric percent counts as 1.
            maxRespirationRate = average + (average * maxPercent / 100)
            findViewById<TextView>(R.id.pet_detail_breath_rate).text = maxRespirationRate.toString() + " " + resources.getString(
                R.string.BPM)
            maxBPM = maxRespirationRate
        } else {
            findViewById<TextView>(R.id.pet_detail_breath_rate).text = pet?.rateLimit + " " + resources.getString(R.string.BPM)
            maxRespirationRate = if (pet?.rateLimit != "") {
                pet?.rateLimit?.toIntOrNull() ?: 0
            } else {
                1
            }
            maxBPM = maxRespirationRate
        }

    }

    /**
     * Loads the logs, sets bpmPoints and the visibility of both share icons, then computes
     * average. A null query result leaves bpmPoints as it was and skips the average block, so
     * average also keeps its previous value.
     */
    private fun getAverageBreathRate() {
        runBlocking {
            val bpms = pet?.id?.let { db?.bpmDao()?.findByPetId(it) }
            if (bpms != null) {
                bpmPoints = bpms
            }
            if (bpmPoints.isNotEmpty()) {
                findViewById<ImageView>(R.id.image_share).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.image_share_vet).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.image_share).visibility = View.GONE
                findViewById<ImageView>(R.id.image_share_vet).visibility = View.GONE
            }
            if (bpms != null) {
                // An average needs more than three logs. It uses the first five in the order
                // findByPetId returns them, each truncated to Int. For example, 30, 32, 28, 31,
                // 29, 40 gives 150 / 5 = 30, and four logs of 30, 31, 31, 31 give 123 / 4 = 30 by
                // integer division. count is at least 4 here, so the division never meets zero.
                if (bpms.size > 3) {
                    findViewById<ImageView>(R.id.pet_detail_icon_info).visibility = View.GONE
                    findViewById<TextView>(R.id.pet_detail_breath_rate_average).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.pet_detail_average_info).text = resources.getString(
                        R.string.averagebreathrate)
                    var sum = 0
                    var count = 0
                    var pos = 0
                    bpms.forEach { bpm ->
                        if (pos < 5) {
                            sum += bpm.bpm.toInt()
                            count++
                        }
                        pos++
                    }
                    average = sum / count
                    findViewById<TextView>(R.id.pet_detail_breath_rate_average).text =
                        average.toString() + " " + resources.getString(R.string.BPM)
                } else {
                    // With three or fewer logs, the info icon and explanatory text replace the
                    // average, and average 0 stops getMaxBreathRate from using percent mode.
                    average = 0
                    findViewById<ImageView>(R.id.pet_detail_icon_info).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.pet_detail_breath_rate_average).visibility = View.GONE
                    findViewById<TextView>(R.id.pet_detail_average_info).text = resources.getString(
                        R.string.averageinfo)
                }
            }

        }
    }

    /**
     * Opens ReminderActivity for this pet. The reminder row is rebuilt from the pet in onResume
     * when the user returns.
     */
    fun reminderPressed(view: View) {
        startActivity(Intent(this, ReminderActivity::class.java).putExtra("petid", pet?.id))
    }

    fun onAddVeterinaryPressed(view: View) {
        startActivity(
            Intent(this, VeterinaryActivity::class.java).putExtra("isAddToPetMode", true)
                .putExtra("petid", pet?.id)
        )
    }

    fun checkedBPMPressed(view: View) {
        startActivity(
            Intent(this, BPMCheckActivity::class.java).putExtra(
                "petid",
                pet?.id
            )
        )
    }

    //Logs methods
    fun showLogsOptions(view: View) {
        // Offers four choices labelled in the same three locale formats as onCreate. The tapped
        // index 0 to 3 maps to 7, 15, 30, or all (-1).
        val mBuilder = AlertDialog.Builder(this)
        val logs: Array<CharSequence?> = arrayOfNulls(4)
        if (isJapanese || isSouthKorea) {
            logs[0] = resources.getString(R.string.last).replace("$1","" + 7,true)
            logs[1] = resources.getString(R.string.last).replace("$1","" + 15,true)
            logs[2] = resources.getString(R.string.last).replace("$1","" + 30,true)
            logs[3] = resources.getString(R.string.all_logs)
        } else {
            if (isHebrew) {
                logs[0] = "7 " + resources.getString(R.string.last)
                logs[1] = "15 " + resources.getString(R.string.last)
                logs[2] = "30 " + resources.getString(R.string.last)
                logs[3] = resources.getString(R.string.all_logs)
            } else {
                logs[0] = resources.getString(R.string.last) + " 7"
                logs[1] = resources.getString(R.string.last) + " 15"
                logs[2] = resources.getString(R.string.last) + " 30"
                logs[3] = resources.getString(R.string.all_logs)
            }
        }
        mBuilder.setTitle(resources.getString(R.string.logs))
        mBuilder.setItems(logs) { dialog, i ->
            if (isJapanese || isSouthKorea) {
                val prefix = resources.getString(R.string.last);
                when (i) {
                    0 -> {
                        numLogs = 7
                        findViewById<TextView>(R.id.pet_detail_logs_text).text = prefix.replace("$1","" + numLogs,true)
                    }
                    1 -> {
                        numLogs = 15
                        findViewById<TextView>(R.id.pet_detail_logs_text).text = prefix.replace("$1","" + numLogs,true)
                    }
                    2 -> {
                        numLogs = 30
                        findViewById<TextView>(R.id.pet_detail_logs_text).text = prefix.replace("$1","" + numLogs,true)
                    }
                    else -> {
                        numLogs = -1
                        findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.all_logs)
                    }
                }
            } else {
                if (isHebrew) {
                    when (i) {
                        0 -> {
                            numLogs = 7
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = "7 " + resources.getString(R.string.last)
                        }
                        1 -> {
                            numLogs = 15
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = "15 " + resources.getString(R.string.last)
                        }
                        2 -> {
                            numLogs = 30
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = "30 " + resources.getString(R.string.last)
                        }
                        else -> {
                            numLogs = -1
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.all_logs)
                        }
                    }
                } else {
                    when (i) {
                        0 -> {
                            numLogs = 7
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.last) + " 7"
                        }
                        1 -> {
                            numLogs = 15
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.last) + " 15"
                        }
                        2 -> {
                            numLogs = 30
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.last) + " 30"
                        }
                        else -> {
                            numLogs = -1
                            findViewById<TextView>(R.id.pet_detail_logs_text).text = resources.getString(R.string.all_logs)
                        }
                    }
                }
            }
            // Stores the choice in mNumlogs, the value onCreate reads to restore numLogs.
            mNumlogs = numLogs.toString()

            findViewById<BarChart>(R.id.pet_chart).invalidate()
            // Reloads the whole screen, not just the chart, because printCharts reads numLogs
            // while rebuilding bars and labels.
            getPetInfo()
        }
        myDialog = mBuilder.create()
        myDialog.show()
    }

    /**
     * From Android 13 (TIRAMISU) on, the storage permission is not requested and the PDF is built
     * at once. Below that, a missing grant triggers a request whose answer reaches
     * onRequestPermissionsResult under CODIGO_PERMISO_ALMACENAMIENTO.
     */
    fun onShareWithVetPressed(view: View) {
        shareWithVet = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                createPdfFile()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    CODIGO_PERMISO_ALMACENAMIENTO
                )
            }
        } else {
            createPdfFile()
        }
    }

    /**
     * Same flow as onShareWithVetPressed, but it clears shareWithVet so the finished PDF is opened
     * for viewing.
     */
    fun onSharedPressed(view: View) {
        shareWithVet = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                createPdfFile()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    CODIGO_PERMISO_ALMACENAMIENTO
                )
            }
        } else {
            createPdfFile()
        }
    }

    /**
     * Does nothing when there are no logs. Captures the chart as drawn on screen, scaled to
     * 600x400, and the list at half its size, and centres both on one page 1200 wide. For example,
     * a 1000x1580 list bitmap becomes 500x790, which makes the page 400 + 790 + 500 = 1690 tall.
     */
    private fun createPdfFile() {
        if (bpmPoints.isNotEmpty()) {
            val chart = findViewById<BarChart>(R.id.pet_chart)
            val chartBtm = getBitmapFromView(chart)
            val chartBmp = Bitmap.createScaledBitmap(chartBtm, 600, 400, false)

            val recycler = findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view)
            val listBtm = getBitmapFromView(recycler)
            val listBmp =
                Bitmap.createScaledBitmap(listBtm, listBtm.width / 2, listBtm.height / 2, false)

            val document = PdfDocument()
            val paint = Paint()
            val title = Paint()

            // PdfDocument measures page sizes in PostScript points. The extra 500 leaves room for
            // the title area above the chart (which starts at y 200), the 50 gap between chart and
            // list, and a bottom margin.
            val pageInfo =
                PdfDocument.PageInfo.Builder(1200, chartBmp.height + listBmp.height + 500, 1).create()

            val page = document.startPage(pageInfo)
            val canvas = page.canvas

            title.textAlign = Paint.Align.CENTER
            title.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            title.textSize = 40f

            // Draws the title centred at x 600, half the page width, 100 points from the top, with
            // the pet's name.
            canvas.drawText("Heart2Heart - " + pet?.name, 600f, 100f, title)


            paint.color = Color.rgb(0, 133, 188)
            paint.textSize = 30f

            // x = 600 − width / 2 centres each bitmap, so the 600-wide chart starts at x 300.
            canvas.drawBitmap(chartBmp, (600 - chartBmp.width / 2).toFloat(), 200f, paint)
            canvas.drawBitmap(
                listBmp,
                (600 - (listBmp.width / 2)).toFloat(),
                (chartBmp.height + 50 + 200).toFloat(),
                paint
            )

            // PdfDocument requires the page to be finished before writeTo is called.
            document.finishPage(page)

            // The file is named after the pet and written to the app's external files directory.
            // FileOutputStream truncates any earlier file with the same name.
            val filePath =
                File(getExternalFilesDir(null)?.absolutePath + '/' + pet?.name + ".pdf")

            // Any failure while writing sets error, which skips sharing and shows the
            // unsupported-device message instead. The document is closed in both cases.
            var error = false
            try {
                FileOutputStream(filePath).use { document.writeTo(it) }
                ("Pdf created in " + filePath.absolutePath).toast(this)
            } catch (e: Exception) {
                error = true
            }
            document.close()
            if (!error) {
                // FileProvider turns the file into a content URI under the "<package>.provider"
                // authority, which must match a provider declared for this app.
                val uri = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".provider",
                    filePath
                )
                // For viewing, ACTION_VIEW grants the viewer read access to the URI. NO_HISTORY
                // keeps the viewer out of the back stack once the user leaves it.
                if (!shareWithVet) {
                    val intentPdf = Intent(Intent.ACTION_VIEW)
                    intentPdf.setDataAndType(uri, "application/pdf")
                    intentPdf.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    intentPdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    startActivity(intentPdf)
                } else {
                    // With several vets, a dialog lists each practice and emails the chosen vet.
                    // With one vet, that vet is emailed directly. With none, the email opens with
                    // an empty recipient. In every case the PDF URI goes in EXTRA_STREAM.
                    if (vets.size > 1) {
                        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                        builder.setTitle("Heart2Heart")
                        val options: ArrayList<CharSequence> = ArrayList()
                        vets.forEach { vet ->
                            options.add(vet.practice.toString())
                        }
                        builder.setItems(options.toTypedArray()) { _, which ->
                            val email = vets[which].email
                            val emailIntent = Intent(Intent.ACTION_SEND)
                            emailIntent.data = Uri.parse("mailto:$email")
                            // Intent.setType clears the data set just above, so the recipient
                            // reaches the mail app only through EXTRA_EMAIL.
                            emailIntent.type = "text/plain"
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Heart2Heart")
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            try {
                                // On Android 11 (R) the send intent starts directly, and on other
                                // versions it goes through a chooser. If no app can handle it, the
                                // exception message is shown as a toast.
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                                    startActivity(emailIntent)
                                } else {
                                    startActivity(
                                        Intent.createChooser(
                                            emailIntent,
                                            "Choose Email Client..."
                                        )
                                    )
                                }
                            } catch (e: Exception) {
                                Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                            }
                        }
                        builder.create().show()
                    } else if (vets.size > 0) {
                        val email = vets[0].email
                        val emailIntent = Intent(Intent.ACTION_SEND)
                        emailIntent.data = Uri.parse("mailto:$email")
                        emailIntent.type = "text/plain"
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Heart2Heart ${pet?.name}")
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        try {
                            // Same version split as in the chooser branch above.
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                                startActivity(emailIntent)
                            } else {
                                startActivity(
                                    Intent.createChooser(
                                        emailIntent,
                                        "Choose Email Client..."
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                        }

                    } else {
                        val emailIntent = Intent(Intent.ACTION_SEND)
                        emailIntent.data = Uri.parse("mailto:")
                        emailIntent.type = "text/plain"
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Heart2Heart ${pet?.name}")
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        try {
                            // Same version split as in the branches above.
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {

                                startActivity(emailIntent)
                            } else {
                                startActivity(
                                    Intent.createChooser(
                                        emailIntent,
                                        "Choose Email Client..."
                                    )
                                )

                            }
                        } catch (e: Exception) {
                            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } else {
                "Your device does not support this functionality".toast(this, Toast.LENGTH_LONG)
            }


        }

    }

    /**
     * Draws the view at its current laid-out size onto a new ARGB bitmap, over the view's
     * background or over white when it has none. A view of zero width or height makes createBitmap
     * throw, so the view must already be laid out.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        val bitmap =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgDrawable = view.background
        if (bgDrawable != null) bgDrawable.draw(canvas) else canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }


    /**
     * Empty results, which Android sends when the request is interrupted, are ignored. For the
     * storage request, a grant builds the PDF with the shareWithVet choice made before the prompt,
     * and a denial shows a toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty()) {
            return
        }

        when (requestCode) {
            CODIGO_PERMISO_ALMACENAMIENTO -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createPdfFile()
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.permission_storage),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }

        }
    }

    /**
     * Opens InfoBPMActivity, which takes no extras from this screen.
     */
    fun onHelpPressed(v: View) {
        startActivity(Intent(this, InfoBPMActivity::class.java))
    }


    companion object {
        /**
         * Request code that onRequestPermissionsResult matches. Results for any other code are
         * ignored there.
         */
        const val CODIGO_PERMISO_ALMACENAMIENTO = 3
    }
}
