/*
 * Tests the pet detail screen: its average and maximum rate, the bar chart with its limit lines
 * and colors, the reading list with its date and over/under texts, the log-count filter and
 * swipe-to-delete. Each test stores pets and readings through the PetScreens helpers, builds
 * PetDetailActivity on them, and inspects its views and the MPAndroidChart BarChart. Readings are
 * seeded with falling dates, so the first values passed appear first in the list and chart of the
 * basic case. The language checks rewrite the saved Language preference between builds, and each
 * new build reads it again.
 */
package com.melretor.restingrespiratoryratenative

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.YAxis
import com.melretor.restingrespiratoryratenative.controllers.pets.PetDetailActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.chart.CustomYAxisRender
import com.melretor.restingrespiratoryratenative.db.entities.Bpm
import com.melretor.restingrespiratoryratenative.utils.PetMarkerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PetDetailTest : PetScreens() {

    /**
     * The color getters look the color up from resources on each use. Red marks readings at or
     * over the limit, primary marks the rest, and gray is used for under-limit texts.
     */
    private val red get() = ContextCompat.getColor(app, R.color.red)
    private val blue get() = ContextCompat.getColor(app, R.color.primary)
    private val gray get() = ContextCompat.getColor(app, R.color.gray)

    /**
     * The helpers below reach the chart through this one lookup, so they always see the chart of
     * the activity they are called on.
     */
    private val Activity.chart get() = findViewById<BarChart>(R.id.pet_chart)
    /**
     * Bar heights are compared as ints against the integer readings.
     */
    private fun Activity.bars() = chart.data!!.dataSet.entries.map { it.y.toInt() }
    /**
     * Limit lines come in the order the screen adds them: maximum rate first, then average.
     */
    private fun Activity.limits() = chart.axisLeft.limitLines.map { it.limit.toInt() }

    /**
     * Only laid-out children are returned, in screen order, so the lists used with this helper
     * must fit on screen.
     */
    private fun Activity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun Activity.rowTexts(id: Int) = rows().map { it.findViewById<TextView>(id).text.toString() }

    /** Swipes a reading's row to the left as a finger would, and lets the row slide out. */
    private fun Activity.swipe(position: Int) {
        val list = findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // The gesture runs along the vertical middle of the row.
        val y = (row.top + row.bottom) / 2f
        val t = SystemClock.uptimeMillis()
        // The finger moves from 90% of the list width to 20% past its left edge in steps 10 ms
        // apart, which makes a fast leftward drag. The final UP lands off the list.
        listOf(MotionEvent.ACTION_DOWN to 0.9f, MotionEvent.ACTION_MOVE to 0.85f, MotionEvent.ACTION_MOVE to 0.5f,
            MotionEvent.ACTION_MOVE to 0.1f, MotionEvent.ACTION_MOVE to -0.2f, MotionEvent.ACTION_UP to -0.2f)
            .forEachIndexed { i, (action, x) ->
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, list.width * x, y, 0))
            }
        // Two seconds of looper time let the slide-out animation end and the swipe callback run,
        // and that callback is what shows the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun detailFromThePetListShowsAverageLimitChartAndReadings() {
        val rex = addPet("Rex", rate = "32")
        addReadings(rex, 30, 35, 28, 31)
        val home = openHome()
        home.findViewById<RecyclerView>(R.id.pet_recycler_view).getChildAt(0).performClick()
        val d = home.follow<PetDetailActivity>().get()

        // Four readings are enough for an average: (30+35+28+31)/4 = 31. In bpm mode the maximum
        // is simply the stored 32.
        assertEquals(listOf("Rex", "31 BPM", "32 BPM"), listOf(d.text(R.id.pet_toolbar_title),
            d.text(R.id.pet_detail_breath_rate_average), d.text(R.id.pet_detail_breath_rate)))
        assertEquals(listOf(30, 35, 28, 31), d.bars())
        // Only 35 reaches the limit of 32, so only the second bar is red.
        assertEquals(listOf(blue, red, blue, blue), d.chart.data!!.dataSet.colors)
        // The x label at index 0 comes from the first reading's dateChart, Mar 04, written with
        // the day first.
        assertEquals("04 Mar", d.chart.xAxis.valueFormatter.getAxisLabel(0f, d.chart.xAxis))
        assertEquals(listOf("Maximum rate", "Average breathing rate"), d.chart.axisLeft.limitLines.map { it.label })
        // The values follow the label order above: maximum 32, then average 31.
        assertEquals(listOf(32, 31), d.limits())
        assertTrue(d.chart.rendererLeftYAxis is CustomYAxisRender)
        assertEquals(listOf("30 BPM", "35 BPM", "28 BPM", "31 BPM"), d.rowTexts(R.id.item_bpm_bpm))

        // A tap on the second bar shows its rate in the marker.
        val chart = d.chart
        // The first draw lays out the chart's viewport, which the transformer needs to map a value
        // to pixels.
        val canvas = Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888))
        chart.draw(canvas)
        // The point x=1, y=1 lies inside the second bar's column, and an UP there is taken as a
        // tap that highlights that bar.
        val at = floatArrayOf(1f, 1f).also { chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(it) }
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0))
        // The marker's text is refreshed only when the chart draws its markers, so a second draw
        // is needed before the text is read.
        chart.draw(canvas)
        assertEquals("35", (chart.marker as PetMarkerView).findViewById<TextView>(R.id.marker_text).text.toString())
    }

    @Test
    fun maximumRateByModeAndAverageOverTheFirstFiveReadings() {
        // Fixed: a reading at or over the limit is red.
        val fixed = addPet("Fixed", rate = "30")
        // 31 and 30 meet or pass the limit of 30 and turn red, while 29 and 28 stay blue.
        addReadings(fixed, 31, 29, 30, 28)
        var d = openDetail(fixed).get()
        assertEquals("30 BPM", d.text(R.id.pet_detail_breath_rate))
        assertEquals(listOf(red, blue, red, blue), d.chart.data!!.dataSet.colors)

        // Percent over the average of the first five readings: (30+32+28+34+31)/5 = 31, +20% = 37.
        val percent = addPet("Percent", mode = "%", rate = "30", percent = "20")
        // The sixth reading, 90, lies outside the first five and does not move the average. 31 ×
        // 1.2 = 37.2 shows as 37.
        addReadings(percent, 30, 32, 28, 34, 31, 90)
        d = openDetail(percent).get()
        assertEquals(listOf("31 BPM", "37 BPM"), listOf(d.text(R.id.pet_detail_breath_rate_average), d.text(R.id.pet_detail_breath_rate)))
        // In percent mode the maximum line carries the computed 37, followed by the average line
        // at 31.
        assertEquals(listOf(37, 31), d.limits())

        // An empty percent counts as 1: 31 + 31/100 = 31.
        val empty = addPet("Empty", mode = "%", rate = "25")
        // These four readings also average 31: 124/4.
        addReadings(empty, 30, 32, 28, 34)
        assertEquals("31 BPM", openDetail(empty).get().text(R.id.pet_detail_breath_rate))

        // Three readings give no average yet: the fixed rate stands in.
        val early = addPet("Early", mode = "%", rate = "25", percent = "20")
        addReadings(early, 30, 32, 28)
        d = openDetail(early).get()
        // With only three readings, the info text replaces the average and the info icon is shown.
        assertEquals(listOf("25 BPM", d.getString(R.string.averageinfo)),
            listOf(d.text(R.id.pet_detail_breath_rate), d.text(R.id.pet_detail_average_info)))
        assertEquals(View.GONE, d.findViewById<View>(R.id.pet_detail_breath_rate_average).visibility)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.pet_detail_icon_info).visibility)
    }

    @Test
    fun logsFilterChoosesHowManyBarsAndIsKeptInMNumlogs() {
        val rex = addPet("Rex")
        // The 31 readings cycle through 20 to 29 and are dated Mar 31 down to Mar 01.
        addReadings(rex, *IntArray(31) { 20 + it % 10 })
        val d = openDetail(rex).get()
        // With no saved filter, seven bars are shown.
        assertEquals(7, d.bars().size)
        // The labels name the same readings as the bars: the seventh newest of 31 is dated Mar 07.
        assertEquals("07 Mar", d.chart.xAxis.valueFormatter.getAxisLabel(0f, d.chart.xAxis))
        // Each entry holds the dialog item index, the label shown, the value kept in mNumlogs and
        // the expected bar count. "All logs" is kept as -1 and shows all 31 bars.
        for ((item, label, kept, bars) in listOf(listOf(1, "Last 15", "15", 15), listOf(2, "Last 30", "30", 30),
                listOf(0, "Last 7", "7", 7), listOf(3, "All logs", "-1", 31))) {
            d.click(R.id.pet_detail_logs_text)
            shadowOf(latestAlert()).clickOnItem(item as Int)
            assertEquals(listOf(label, kept, bars), listOf(d.text(R.id.pet_detail_logs_text), d.mNumlogs, d.bars().size))
        }
        // A newly built screen reads the last choice back, so the filter outlasts the activity.
        val again = openDetail(rex).get()
        assertEquals(listOf("All logs", 31), listOf(again.text(R.id.pet_detail_logs_text), again.bars().size))
    }

    @Test
    fun readingListDateFormsAndOverUnderTexts() {
        val rex = addPet("Rex", rate = "30")
        runBlocking {
            // The dates are stored raw in four forms that the list formats differently. Only the
            // first reading has a description. dateChart runs from Mar 04 down to Mar 01, which
            // keeps this order.
            listOf("24,15.mar,10:30" to 24, "2024, Mar 5, 10:30" to 35, "2024, 5 de mar, 10:30" to 30, "today" to 31)
                .forEachIndexed { i, (date, bpm) ->
                    db.bpmDao().insert(Bpm(0, date, "Mar 0${4 - i}", "$bpm", if (i == 0) "calm" else "", rex.id))
                }
        }
        var d = openDetail(rex).get()
        // The two-digit year 24 is shown as 2024 with month and day swapped. The two 2024 forms
        // keep the day first. "today" has no commas and is shown unchanged.
        assertEquals(listOf("Mar 15 2024, 10:30", "5 Mar 2024,  10:30", " 5 de Mar 2024,  10:30", "today"),
            d.rowTexts(R.id.item_bpm_date))
        // The differences are taken against the limit of 30: 24 is 6 below, 35 is 5 above, 30
        // itself is written as 0 below, and 31 is 1 above.
        assertEquals(listOf("6 BPM below the maximum rate", "5 BPM above the maximum rate",
            "0 BPM below the maximum rate", "1 BPM above the maximum rate"), d.rowTexts(R.id.item_bpm_info))
        // Above-limit texts are red and below-limit ones gray, and this includes the 0 case.
        assertEquals(listOf(gray, red, gray, red), d.rows().map { it.findViewById<TextView>(R.id.item_bpm_info).currentTextColor })
        // The description row shows only for the reading that has one.
        assertEquals(listOf(View.VISIBLE, View.GONE), d.rows().take(2).map { it.findViewById<View>(R.id.item_bpm_descrip).visibility })

        // Hungarian puts the year first; Japanese wraps the numbers in its own phrases.
        val prefs = app.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE)
        // commit writes synchronously to the same CommonPrefs key the screens read, so the next
        // build already sees the new code.
        prefs.edit().putString("Language", "hu_HU").commit()
        d = openDetail(rex).get()
        assertEquals("2024 15 Mar, 10:30", d.rowTexts(R.id.item_bpm_date)[0])
        prefs.edit().putString("Language", "ja_JP").commit()
        d = openDetail(rex).get()
        assertEquals(listOf("呼吸数24回", "呼吸数35回"), d.rowTexts(R.id.item_bpm_bpm).take(2))
        assertEquals(listOf("設定最大呼吸数よりも6回少ない呼吸数", "設定最大呼吸数を5回超過"), d.rowTexts(R.id.item_bpm_info).take(2))
        // Hebrew reorders a middle part of three words, and keeps a shorter one in the plain form.
        runBlocking { db.bpmDao().insert(Bpm(0, "2024,Mar,10:30", "Mar 05", "30", "", rex.id)) }
        prefs.edit().putString("Language", "iw_IL").commit()
        d = openDetail(rex).get()
        // Index 3 is the "2024, 5 de mar, 10:30" reading.
        assertEquals(listOf("Mar 2024, 10:30", "de 5 2024,  10:30"), d.rowTexts(R.id.item_bpm_date).let { listOf(it[0], it[3]) })
    }

    @Test
    fun swipedReadingIsDeletedOnlyAfterTheDialog() {
        val rex = addPet("Rex", mode = "%", rate = "25", percent = "20")
        addReadings(rex, 30, 40, 25, 33)
        val d = openDetail(rex).get()
        // Percent mode over 30, 40, 25 and 33: (30+40+25+33)/4 = 32, and 32 × 1.2 = 38.4 shows as
        // 38.
        assertEquals("38 BPM", d.text(R.id.pet_detail_breath_rate))
        d.swipe(0)
        assertEquals(d.getString(R.string.are_you_sure_you_want_to_delete_this_breath), shadowOf(latestAlert()).message)
        // Refusing the dialog leaves all four readings stored.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(4, runBlocking { db.bpmDao().findByPetId(rex.id) }.size)

        // Row 1 is the reading of 40. Once the delete is accepted, the database, the bars and the
        // adapter all drop it.
        d.swipe(1)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("30", "25", "33"), runBlocking { db.bpmDao().findByPetId(rex.id) }.map { it.bpm })
        assertEquals(listOf(30, 25, 33), d.bars())
        assertEquals(3, d.findViewById<RecyclerView>(R.id.pet_detail_bpm_recycler_view).adapter!!.itemCount)
        // Down to three readings there is no average: the fixed rate is the limit again.
        assertEquals("25 BPM", d.text(R.id.pet_detail_breath_rate))
        // With no average, the second limit value reads 0 next to the fixed 25.
        assertEquals(listOf(25, 0), d.limits())
    }
}
