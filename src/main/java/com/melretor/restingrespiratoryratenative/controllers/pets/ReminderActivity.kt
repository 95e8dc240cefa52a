/*
 * Lets the user turn a repeating breathing-check reminder for one pet on or off, and stores it as
 * a recurring event in the device calendar. Turning the switch on shows frequency, day and time
 * rows. Each pick updates cal and optionSelected and calls saveNotification, which asks for
 * calendar permission once the needed fields are filled. The permission result leads to
 * createCalendarNoti, which replaces the pet's earlier event, adds an alert reminder and saves the
 * event id plus an option|often|day|time state string on the pet. On resume, setView rebuilds the
 * rows from that string and clears the reminder when its event id is no longer listed in the
 * calendar.
 */
package com.melretor.restingrespiratoryratenative.controllers.pets

import android.Manifest
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.base.BaseActivity
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking

class ReminderActivity : BaseActivity() {

    /**
     * Reloaded on every resume; its notificationId and notificationState fields hold the saved
     * reminder.
     */
    var pet: Pet? = null
    /**
     * Taken from the petid intent extra, or 0 when the extra is absent.
     */
    var petid = 0
    /**
     * Frequency choice in the order of the dialog items: 0 daily, 1 weekly, 2 monthly. It also
     * selects the RRULE and the interval.
     */
    var optionSelected = 0
    /**
     * Start of the calendar event. The time picker sets its hour and minute and the day pickers
     * set its date; DTSTART is read from it.
     */
    var cal = Calendar.getInstance()
    /**
     * Set by createNotification before the permission request. createCalendarNoti only logs it,
     * because the repeat comes from the RRULE.
     */
    var intervalMillis : Long = 0
    private var mNotified = false
    private var mNotificationTime = Calendar.getInstance().timeInMillis + 5 * 1000
    private lateinit var myDialog: AlertDialog

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val MY_PERMISSIONS_REQUEST_CALENDAR = 1
        const val PROJECTION_ID_INDEX = 0
        const val PROJECTION_TITLE_INDEX = 1
        /**
         * WRITE_CALENDAR comes first here, so grantResults[0] in onRequestPermissionsResult is its
         * result.
         */
        var PERMISSIONS = arrayOf(Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR
        )
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminder)

        petid = intent.getIntExtra("petid",0)
        cal = Calendar.getInstance()

    }

    override fun onResume() {
        super.onResume()
        this.getPetInfo()
    }

    fun getPetInfo(){
        // runBlocking holds the calling thread until the lookup finishes, so setView runs with the
        // loaded pet.
        runBlocking {
            pet = db?.petDao()?.findById(petid)
            setView()
        }
    }

    fun setView() {
        // An empty notificationId means no reminder is saved, so the switch starts off.
        findViewById<Switch>(R.id.reminder_switch).isChecked = pet?.notificationId != ""
        // createCalendarNoti saves this as optionSelected|often label|day label|time label. A
        // shorter list fills only the leading fields.
        val status = pet?.notificationState?.split("|")

        if(findViewById<Switch>(R.id.reminder_switch).isChecked){
            findViewById<LinearLayout>(R.id.reminder_often_layout).visibility = View.VISIBLE

            if(status != null){
                if(status.size > 0){
                    // Restores the frequency so that later day and time picks use the same rule.
                    optionSelected = status[0].toInt()
                }
                if(status.size > 1){
                    findViewById<TextView>(R.id.reminder_often).text = status[1]
                }
                if(status.size > 2){
                    findViewById<TextView>(R.id.reminder_day).text = status[2]
                }
                if(status.size > 3){
                    findViewById<TextView>(R.id.reminder_time).text = status[3]
                }
            }

            findViewById<LinearLayout>(R.id.reminder_time_layout).visibility = View.VISIBLE
            // Daily (0) needs no day row. Weekly and monthly show it with a matching title.
            if(optionSelected == 1){
                findViewById<LinearLayout>(R.id.reminder_day_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.reminder_day_title).text = resources.getString(R.string.day)
            }else if(optionSelected == 2){
                findViewById<LinearLayout>(R.id.reminder_day_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.reminder_day_title).text = resources.getString(R.string.dayofmonth)
            }

        }

        // On the first call this listener is attached after the isChecked assignment above, so
        // restoring the saved state does not fire it.
        findViewById<Switch>(R.id.reminder_switch).setOnCheckedChangeListener { compoundButton, b ->
            if(b){
                showOftenLayer()
            }else{
                deleteNotification()
            }
        }

        //To check if there is notification
        var flag = 0
        // getEventIdList is empty without WRITE_CALENDAR. In that case no id matches, and a
        // checked switch is cleared below.
        for(event in getEventIdList()){
            if(event.toString() == pet?.notificationId){
                flag = 1
            }
        }

        // The saved id is not among the calendar's events, so the stored reminder is dropped and
        // the switch turned off. That change also fires the listener.
        if(flag == 0){
            if(findViewById<Switch>(R.id.reminder_switch).isChecked){
                deleteNotification()
                findViewById<Switch>(R.id.reminder_switch).isChecked = false
            }
        }
    }

    /**
     * Starts a fresh setup at daily with an empty time, so saveNotification does nothing until a
     * time is picked.
     */
    fun showOftenLayer(){
        findViewById<LinearLayout>(R.id.reminder_often_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.reminder_often).text = resources.getString(R.string.everyday)
        optionSelected = 0

        findViewById<LinearLayout>(R.id.reminder_day_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.reminder_time_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.reminder_time).text = ""
    }

    fun onOftenPressed(view: View){
        val builder = AlertDialog.Builder(this)
        val items = arrayOf<CharSequence>(resources.getString(R.string.everyday),resources.getString(R.string.everyweek),resources.getString(R.string.everymonth))


        builder.setTitle(resources.getString(R.string.howoften))

        // item is the index in items, so optionSelected follows the same 0, 1, 2 order. Changing
        // the frequency clears the day label, which holds back saveNotification until a new day is
        // picked.
        builder.setItems(items, DialogInterface.OnClickListener { dialog, item ->

            optionSelected = item

            if(optionSelected == 0){
                findViewById<LinearLayout>(R.id.reminder_day_layout).visibility = View.GONE
                findViewById<TextView>(R.id.reminder_often).text = resources.getString(R.string.everyday)
            }else{
                findViewById<LinearLayout>(R.id.reminder_day_layout).visibility = View.VISIBLE
                if(optionSelected == 1){
                    findViewById<TextView>(R.id.reminder_day_title).text = resources.getString(R.string.day)
                    findViewById<TextView>(R.id.reminder_often).text = resources.getString(R.string.everyweek)
                    findViewById<TextView>(R.id.reminder_day).text = ""
                }else{
                    findViewById<TextView>(R.id.reminder_day_title).text = resources.getString(R.string.dayofmonth)
                    findViewById<TextView>(R.id.reminder_often).text = resources.getString(R.string.everymonth)
                    findViewById<TextView>(R.id.reminder_day).text = ""
                }
            }
        })

        // create and show the alert dialog
        myDialog = builder.create()
        myDialog.show()
    }

    /**
     * Offers weekdays for weekly or days 1 to 31 for monthly, sets cal's date from the pick, and
     * then saves.
     */
    fun onDatPressed(view: View){


        val builder = AlertDialog.Builder(this)
        val items = arrayOf<CharSequence>(
            resources.getString(R.string.Monday),
            resources.getString(R.string.Tuesday),
            resources.getString(R.string.Wednesday),
            resources.getString(R.string.Thurday),
            resources.getString(R.string.Friday),
            resources.getString(R.string.Saturday),
            resources.getString(R.string.Sunday)
        )

        val daysOfMonth = arrayListOf<String>()

        for(day in 1..31){
            daysOfMonth.add(day.toString())
        }

        if(optionSelected == 1){
            builder.setTitle(resources.getString(R.string.day))

            builder.setItems(items, DialogInterface.OnClickListener { dialog, item ->
                findViewById<TextView>(R.id.reminder_day).text = items[item]
                // Maps the list index to Calendar's weekday constants, where Sunday is 1 and
                // Monday is 2. Monday at index 0 becomes 2, and Sunday at index 6 becomes 8, which
                // wraps to 1.
                var newday = item + 2
                if(newday > 7)
                    newday = 1

                cal = todayAtChosenTime()
                // Moves to that weekday within the current week and then one week ahead, so the
                // first event falls in the following week.
                cal.set(Calendar.DAY_OF_WEEK, newday)
                cal.add(Calendar.WEEK_OF_YEAR, 1)
                saveNotification()
            })
        }else if(optionSelected == 2){

            builder.setTitle(resources.getString(R.string.dayofmonth))

            builder.setItems(daysOfMonth.toTypedArray(), DialogInterface.OnClickListener { dialog, item ->
                findViewById<TextView>(R.id.reminder_day).text = daysOfMonth[item]

                cal = todayAtChosenTime()
                cal.set(Calendar.DAY_OF_MONTH, daysOfMonth[item].toInt())

                // A day earlier in the month than today starts next month. On the 20th, picking 5
                // gives the 5th of next month, while picking 25 stays in this month.
                val today = Calendar.getInstance()

                if(cal.get(Calendar.DAY_OF_MONTH) < today.get(Calendar.DAY_OF_MONTH)){
                    cal.add(Calendar.MONTH, 1)
                }
                saveNotification()
            })
        }

        // create and show the alert dialog
        myDialog = builder.create()
        myDialog.show()
    }

    /**
     * Today at cal's time. A picked weekday or day of the month starts from here, so picking again
     * does not move the start a week or a month further each time.
     */
    private fun todayAtChosenTime(): Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY))
        set(Calendar.MINUTE, cal.get(Calendar.MINUTE))
        set(Calendar.SECOND, cal.get(Calendar.SECOND))
    }

    fun onTimerPressed(view: View){
        // For daily the start is reset to today at the picked time. For weekly and monthly, cal
        // keeps its chosen date and only the time changes. Seconds are zeroed.
        val timeSetListener = TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
            if(optionSelected == 0){
                cal = Calendar.getInstance()
            }
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            cal.set(Calendar.SECOND, 0)
            // This HH:mm label is what saveNotification checks and what is stored in
            // notificationState.
            findViewById<TextView>(R.id.reminder_time).text = SimpleDateFormat("HH:mm").format(cal.time)
            saveNotification()
        }
        TimePickerDialog(this, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()


    }

    fun saveNotification(){
        // Daily needs only a time; weekly and monthly need both a time and a day label. If
        // anything is missing, no permission request is made.
        if(optionSelected == 0 && findViewById<TextView>(R.id.reminder_time).text.length > 0){
            // Only the last factor is Long, so 1000*60*60*24 = 86,400,000 is computed as an Int
            // first. The 30-day value, 2,592,000,000, is above Int's maximum, but it is formed as
            // a Long product and stays exact.
            createNotification(1000 * 60 * 60 * 24.toLong())
        }else if(findViewById<TextView>(R.id.reminder_time).text.length > 0 && findViewById<TextView>(R.id.reminder_day).text.length > 0){
            if(optionSelected == 1){
                createNotification(1000 * 60 * 60 * 24 * 7.toLong())
            }else{
                createNotification(1000 * 60 * 60 * 24 * 30.toLong())
            }
        }
    }

    fun createNotification(interval: Long){
        // Creation continues in onRequestPermissionsResult, so the interval is stored here for
        // that later step.
        requestPermissions(PERMISSIONS,
            MY_PERMISSIONS_REQUEST_CALENDAR)
        intervalMillis = interval
    }

    /**
     * Removes the calendar event, then clears both stored fields so setView shows the switch off,
     * and hides all setup rows.
     */
    fun deleteNotification(){
        cancelNotificationOnly()
        runBlocking {
            pet?.notificationId = ""
            pet?.notificationState = ""
            pet?.let{ db?.petDao()?.update(it)}
        }
        findViewById<LinearLayout>(R.id.reminder_often_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.reminder_day_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.reminder_time_layout).visibility = View.GONE
    }

    fun cancelNotificationOnly(){
        try{
            // An empty or non-numeric notificationId makes toLong throw, and the catch then leaves
            // the calendar untouched.
            val uri: Uri? = pet?.notificationId?.toLong()?.let {
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, it)
            }
            // Deletes the single event row addressed by its id appended to the events URI.
            val rows: Int? = uri?.let { contentResolver.delete(it, null, null) }
            Log.i("DELETE", "Rows deleted: $rows")
        }catch (e: Exception){

        }
    }

    fun createCalendarNoti(){
        Log.i("TIME", cal.timeInMillis.toString())
        Log.i("INTERVAL", intervalMillis.toString())

        // Null when no visible calendar is found; the event is still built with that value.
        val calId = getCalendarId(this)
        var freq = ""
        // The calendar provider repeats the event by this rule; intervalMillis is not written to
        // the event.
        if(optionSelected == 0){
            freq = "FREQ=DAILY"
        }else if(optionSelected == 1){
            freq = "FREQ=WEEKLY"
        }else{
            freq = "FREQ=MONTHLY"
        }
        val event = ContentValues()
        event.put(CalendarContract.Events.DTSTART, cal.timeInMillis)
        // Each event lasts 30 minutes: 30 * 60 * 1000 = 1,800,000 ms after DTSTART.
        event.put(CalendarContract.Events.DTEND, cal.timeInMillis.plus(30 * 60 * 1000))
        event.put(CalendarContract.Events.DESCRIPTION, "Heart2Heart")
        event.put(CalendarContract.Events.TITLE, pet?.name + ": " + resources.getString(R.string.check_breathing))
        event.put(CalendarContract.Events.CALENDAR_ID, calId)
        event.put(CalendarContract.Events.AVAILABILITY,
            CalendarContract.Events.AVAILABILITY_BUSY)
        event.put(CalendarContract.Events.HAS_ALARM, true)
        event.put(CalendarContract.Events.EVENT_TIMEZONE,
            TimeZone.getDefault().id)
        event.put(CalendarContract.Events.RRULE, freq )

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_CALENDAR)
            == PackageManager.PERMISSION_GRANTED) {
            // The pet's earlier event, if any, is removed before its replacement is written.
            cancelNotificationOnly()
            val uri: Uri? = this.contentResolver
                .insert(CalendarContract.Events.CONTENT_URI, event)
            // The new event's id is the last path segment of the returned URI, or 0 if the insert
            // gave no URI.
            val id: Long = uri?.lastPathSegment?.toLong() ?: 0L

            //REMINDER
            val values = ContentValues()
            values.put(CalendarContract.Reminders.EVENT_ID, id)
            // Raises an alert one minute before the event starts.
            values.put( CalendarContract.Reminders.MINUTES, 1)
            values.put(CalendarContract.Reminders.METHOD,
                CalendarContract.Reminders.METHOD_ALERT)
            this.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values)

            // setView and cancelNotificationOnly read this id and state string later, so they are
            // saved only after the event exists.
            runBlocking {
                pet?.notificationId = "" + id
                pet?.notificationState = optionSelected.toString() + "|" + findViewById<TextView>(R.id.reminder_often).text.toString() +
                        "|" + findViewById<TextView>(R.id.reminder_day).text.toString() + "|" + findViewById<TextView>(R.id.reminder_time).text.toString()
                pet?.let{ db?.petDao()?.update(it)}
            }
        }
    }

    /**
     * Lists the ids of every event the provider returns, with no filter; setView uses it to test
     * whether the saved id still exists. The list is empty without WRITE_CALENDAR or when the
     * query returns no cursor.
     */
    fun getEventIdList() : ArrayList<Long> {
        val eventList = ArrayList<Long>()
        val projection = arrayOf(CalendarContract.Events._ID, CalendarContract.Events.TITLE)
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_CALENDAR)
            == PackageManager.PERMISSION_GRANTED) {
            val eventCursor =
                contentResolver.query(CalendarContract.Events.CONTENT_URI, projection, "", arrayOf(),
                    null)

            if(eventCursor != null) {
                while (eventCursor.moveToNext()) {
                    val eventId = eventCursor.getLong(PROJECTION_ID_INDEX)
                    eventList.add(eventId)
                }
                eventCursor.close()
            }
        }
        return eventList
    }

    /**
     * Prefers a visible primary calendar and falls back to any visible one, taking the lowest _ID
     * in either case. Returns null without WRITE_CALENDAR or when neither query finds a row.
     */
    private fun getCalendarId(context: Context): Long? {
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_CALENDAR)
            == PackageManager.PERMISSION_GRANTED) {
            val projection =
                arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
            var calendarCursor = context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                projection, "visible = 1 AND isPrimary=1", null, CalendarContract.Calendars._ID + " ASC")
            if (calendarCursor != null) {
                if (calendarCursor.count<=0) {
                    // The first cursor is closed before the fallback query replaces it.
                    calendarCursor.close()
                    calendarCursor = context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                        projection, "visible = 1", null, CalendarContract.Calendars._ID + " ASC")
                }
            }
            if(calendarCursor != null) {
                if (calendarCursor.moveToFirst()) {
                    val idColumn = calendarCursor.getColumnIndex(projection[0])
                    val id = calendarCursor.getString(idColumn).toLong()
                    calendarCursor.close()
                    return id
                }
                calendarCursor.close()
            }
        }
        return null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            MY_PERMISSIONS_REQUEST_CALENDAR -> {
                // Only the first result, WRITE_CALENDAR, decides. A denial or an empty result
                // removes the reminder and hides the rows.
                if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    createCalendarNoti()
                } else {
                    deleteNotification()
                }
                return
            }

            else -> {}
        }
    }
}
