/*
 * Robolectric tests of a pet's reminder screen, of sharing a pet's report as a PDF, of mailing
 * that report to the pet's vets, and of the reminder notification service. Each test drives real
 * activities through helpers inherited from PetScreens and checks results in three places: the
 * calendar rows held by the CalendarProviderStandIn content provider, the pet row reread from the
 * database, and the text on the screens. Runtime permission requests are answered by delivering a
 * result back to the activity, as setTime shows, so the app's own result handling runs.
 */
package com.melretor.restingrespiratoryratenative

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.view.View
import android.widget.Switch
import com.melretor.restingrespiratoryratenative.controllers.home.HomeActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.NotificationService
import com.melretor.restingrespiratoryratenative.controllers.pets.PetDetailActivity
import com.melretor.restingrespiratoryratenative.controllers.pets.ReminderActivity
import com.melretor.restingrespiratoryratenative.db.entities.Pet
import com.melretor.restingrespiratoryratenative.db.entities.Veterinary
import devicestandin.CalendarProviderStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderShareTest : PetScreens() {

    @Before
    fun device() {
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(WRITE_CALENDAR, READ_CALENDAR)
        freshFileProvider()
    }

    /**
     * Reads one column from every row at the uri, as strings in cursor order, for example the
     * single id of the pet's event; the !! fails the test if the query gives no cursor.
     */
    private fun rows(uri: Uri, column: String): List<String> =
        app.contentResolver.query(uri, arrayOf(column), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    /**
     * Rereads the pet from the database so assertions see what the screens saved, not the Pet
     * object the test holds.
     */
    private fun stored(pet: Pet) = runBlocking { db.petDao().findById(pet.id) }

    /** Picks the time and answers the calendar permission request. */
    private fun ReminderActivity.setTime(hour: Int, minute: Int, answer: Int = PackageManager.PERMISSION_GRANTED) {
        click(R.id.reminder_time_layout)
        // The time dialog is the newest dialog shown after the tap.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val asked = shadowOf(this).lastRequestedPermission
        // The request must name both calendar permissions in this order, write before read; the
        // answer below gives the same result for each name.
        assertEquals(listOf(WRITE_CALENDAR, READ_CALENDAR), asked.requestedPermissions.toList())
        // answered as the system answers, which also ends the request
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(answer, answer)))
    }

    /**
     * Opens the list behind a layout and taps the item at that index; in the frequency list index
     * 1 reads back as "Every week" and 2 as "Every month", and in the weekly day list index 0 is
     * Monday.
     */
    private fun ReminderActivity.choose(layout: Int, item: Int) {
        click(layout)
        shadowOf(latestAlert()).clickOnItem(item)
    }

    @Test
    fun dailyReminderIsStoredShownKeptAndDeletedWhenSwitchedOff() {
        val rex = addPet("Rex")
        val detail = openDetail(rex)
        detail.get().click(R.id.pet_detail_reminder_btn)
        val screen = detail.get().follow<ReminderActivity>()
        val reminder = screen.get()
        val switch = reminder.findViewById<Switch>(R.id.reminder_switch)
        // A new pet starts with the reminder off.
        assertFalse(switch.isChecked)

        switch.performClick()
        // Switching on shows daily as the default frequency.
        assertEquals("Every day", reminder.text(R.id.reminder_often))
        // A change of time replaces the pet's event.
        reminder.setTime(7, 0)
        reminder.setTime(8, 30)
        // The pet's notificationId is the calendar event id, and after two time changes exactly
        // one event and one reminder row point to it.
        val id = stored(rex).notificationId
        assertEquals(listOf(id), rows(Events.CONTENT_URI, Events._ID))
        assertEquals(listOf("FREQ=DAILY"), rows(Events.CONTENT_URI, Events.RRULE))
        assertEquals(listOf("Rex: Time to check the resting breathing rate"), rows(Events.CONTENT_URI, Events.TITLE))
        assertEquals(listOf(id), rows(Reminders.CONTENT_URI, Reminders.EVENT_ID))
        // notificationState is pipe-joined as frequency index, frequency label, day and time;
        // daily leaves the day empty, giving 0|Every day||08:30.
        assertEquals("0|Every day||08:30", stored(rex).notificationState)

        // The detail screen is paused and resumed before checking, since the reminder was saved
        // while the reminder screen was in front.
        detail.pause().resume()
        assertEquals(View.VISIBLE, detail.get().findViewById<View>(R.id.pet_detail_layout_reminder).visibility)
        assertEquals("Every day - 08:30", detail.get().text(R.id.pet_detail_text_reminder))

        screen.pause().resume()
        assertTrue(switch.isChecked)
        // Switching off must remove the event and its reminder row and blank the stored id.
        switch.performClick()
        assertEquals(emptyList<String>(), rows(Events.CONTENT_URI, Events._ID))
        assertEquals(emptyList<String>(), rows(Reminders.CONTENT_URI, Reminders.EVENT_ID))
        assertEquals("", stored(rex).notificationId)
        detail.pause().resume()
        assertEquals(View.GONE, detail.get().findViewById<View>(R.id.pet_detail_layout_reminder).visibility)
    }

    @Test
    fun weeklyAndMonthlyStateIsReadBack_refusalOrAMissingEventTurnsItOff() {
        // Builds a fresh ReminderActivity for the pet each time, so what shows has been read back
        // from storage rather than kept by an earlier instance.
        val open = { pet: Pet -> Robolectric.buildActivity(ReminderActivity::class.java,
            Intent(app, ReminderActivity::class.java).putExtra("petid", pet.id)).setup().get() }
        val rex = addPet("Rex")
        var reminder = open(rex)
        reminder.findViewById<Switch>(R.id.reminder_switch).performClick()
        reminder.choose(R.id.reminder_often_layout, 1)
        reminder.choose(R.id.reminder_day_layout, 0)
        reminder.setTime(8, 30)
        assertEquals("1|Every week|Monday|08:30", stored(rex).notificationState)
        // DTSTART is in milliseconds; read in the default time zone it must fall on a Monday at
        // 08:30, so the weekly event begins on the chosen weekday.
        val start = Calendar.getInstance().apply { timeInMillis = rows(Events.CONTENT_URI, Events.DTSTART).single().toLong() }
        assertEquals(listOf(Calendar.MONDAY, 8, 30), listOf(start.get(Calendar.DAY_OF_WEEK), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)))

        reminder = open(rex)
        assertEquals(listOf("Every week", "Day", "Monday", "08:30"), listOf(reminder.text(R.id.reminder_often),
            reminder.text(R.id.reminder_day_title), reminder.text(R.id.reminder_day), reminder.text(R.id.reminder_time)))
        assertEquals(View.VISIBLE, reminder.findViewById<View>(R.id.reminder_day_layout).visibility)
        // The weekly detail text joins its parts with spaces, unlike the daily "Every day - 08:30"
        // form in the first test.
        assertEquals("Every week Monday 08:30", openDetail(rex).get().text(R.id.pet_detail_text_reminder))
        // Switched off and on, the daily choice that shows is the one saved.
        reminder.findViewById<Switch>(R.id.reminder_switch).apply { performClick(); performClick() }
        reminder.setTime(8, 45)
        // Only one event remains and its rule is now daily, so the weekly event was replaced.
        assertEquals(listOf("FREQ=DAILY"), rows(Events.CONTENT_URI, Events.RRULE))

        // Refusing the permission on a change deletes the reminder.
        reminder.setTime(9, 0, PackageManager.PERMISSION_DENIED)
        // A refused permission leaves both the event id and the state as empty strings and hides
        // the time row.
        assertEquals(listOf("", ""), stored(rex).let { listOf(it.notificationId, it.notificationState) })
        assertEquals(emptyList<String>(), rows(Events.CONTENT_URI, Events._ID))
        assertEquals(View.GONE, reminder.findViewById<View>(R.id.reminder_time_layout).visibility)

        val bo = addPet("Bo")
        reminder = open(bo)
        reminder.findViewById<Switch>(R.id.reminder_switch).performClick()
        reminder.choose(R.id.reminder_often_layout, 2)
        reminder.choose(R.id.reminder_day_layout, 14)
        reminder.setTime(7, 5)
        // Day index 14 is stored as 15, so the monthly day list starts at 1.
        assertEquals("2|Every month|15|07:05", stored(bo).notificationState)
        assertEquals(listOf("FREQ=MONTHLY"), rows(Events.CONTENT_URI, Events.RRULE))
        assertEquals("Day of the month", open(bo).text(R.id.reminder_day_title))
        assertEquals("Every month -  15 - 07:05", openDetail(bo).get().text(R.id.pet_detail_text_reminder))

        // An event removed in the calendar app switches the reminder off when the screen resumes.
        app.contentResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, stored(bo).notificationId.toLong()), null, null)
        // A newly built screen finds no event for the stored id, shows the switch off and blanks
        // the id.
        assertFalse(open(bo).findViewById<Switch>(R.id.reminder_switch).isChecked)
        assertEquals("", stored(bo).notificationId)
    }

    @Test
    fun shareWritesThePdfAndOpensItThroughTheFileProvider() {
        val rex = addPet("Rex")
        // Three readings give the report content; the PDF is checked only for its header.
        addReadings(rex, 30, 32, 28)
        val d = openDetail(rex).get()
        d.click(R.id.image_share)
        // The share button must start the viewer at once, with no chooser in between.
        val opened = shadowOf(d).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf", "com.melretor.restingrespiratoryratenative.provider", "Rex.pdf"),
            listOf(opened.action, opened.type, opened.data!!.authority, opened.data!!.lastPathSegment))
        // The viewer can read the file only through the content uri, so the read grant flag must
        // be set.
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // read as the viewer reads it, through the content uri
        val pdf = app.contentResolver.openInputStream(opened.data!!)!!.use { it.readBytes() }
        // Only the leading bytes are checked: the PDF version header.
        assertTrue(String(pdf, Charsets.US_ASCII).startsWith("%PDF-1.4"))
    }

    @Test
    fun shareWithVetMailsThePetsVetWithAChooserWhenSeveral() {
        runBlocking {
            // Both vets are inserted with id 0; the test relies on the fresh database giving them
            // ids 1 and 2, which the vets strings "1" and "1|2" below refer to.
            db.veterinaryDao().insert(Veterinary(0, "", "", "a@vet.test", "A", "", "Clinic A", "", "", ""),
                Veterinary(0, "", "", "b@vet.test", "B", "", "Clinic B", "", "", ""))
        }
        // Adds one reading, opens the pet's detail and taps the vet share button; when pick is
        // given, a list of the pet's vets' practice names must appear and the item at pick is
        // chosen. Returns the send intent wrapped in the chooser after checking the PDF was
        // written under the external files dir and attached by name.
        fun mail(pet: Pet, pick: Int? = null): Intent {
            addReadings(pet, 30)
            val d = openDetail(pet).get()
            d.click(R.id.image_share_vet)
            if (pick != null) {
                assertEquals(listOf("Clinic A", "Clinic B"), shadowOf(latestAlert()).items.map { it.toString() })
                shadowOf(latestAlert()).clickOnItem(pick)
            }
            val chooser = shadowOf(d).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(File(d.getExternalFilesDir(null), pet.name + ".pdf").length() > 0)
            assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith(pet.name + ".pdf"))
            return send
        }
        // A pet with no vets still gets an email extra, holding one empty address.
        assertEquals(listOf(""), mail(addPet("None")).getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val one = mail(addPet("One", vets = "1"))
        assertEquals(listOf("a@vet.test"), one.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The subject is "Heart2Heart" followed by the pet's name.
        assertEquals("Heart2Heart One", one.getStringExtra(Intent.EXTRA_SUBJECT))
        // With two vets, pick 1 is Clinic B and only its address is used.
        assertEquals(listOf("b@vet.test"), mail(addPet("Two", vets = "1|2"), pick = 1).getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun notificationServicePostsTheReminderThatOpensHome() {
        // Runs the IntentService's handler directly on the given intent, without the service being
        // started through the system.
        val service = { intent: Intent -> Robolectric.buildIntentService(NotificationService::class.java, intent).create().handleIntent() }
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        service(Intent(app, NotificationService::class.java).putExtra("petname", "Rex"))
        // Without a timestamp extra nothing is posted.
        assertEquals(0, manager.size())

        service(Intent(app, NotificationService::class.java).putExtra("petname", "Rex").putExtra("timestamp", 1L))
        // The reminder is looked up under notification id 1000.
        val n = manager.getNotification(1000)
        assertEquals(listOf("Rex", "Time to check the resting breathing rate", NotificationService.CHANNEL_ID),
            listOf(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
            n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), n.channelId))
        // The content intent is a PendingIntent; its saved intent must target HomeActivity, and
        // building HomeActivity from it shows the pet list title.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, open.component!!.className)
        assertEquals("My pets", Robolectric.buildActivity(HomeActivity::class.java, open).setup().get().text(R.id.toolbar_title))
    }
}
