// Stand-in for the device's calendar provider (authority com.android.calendar, android.provider.CalendarContract),
// which the Robolectric host lacks. It keeps one visible primary calendar and the events and reminders the app inserts
// in an in-memory SQLite database, and answers the queries, inserts and deletes ReminderActivity makes
// (and a query of the reminders, for tests).
package devicestandin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

class CalendarProviderStandIn : ContentProvider() {

    private lateinit var helper: SQLiteOpenHelper

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
        addURI(CalendarContract.AUTHORITY, "events", EVENTS)
        addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID)
        addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS)
    }

    override fun onCreate(): Boolean {
        // A null name keeps the database in memory, for as long as the provider lives.
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "${Calendars.CALENDAR_DISPLAY_NAME} TEXT, ${Calendars.VISIBLE} INTEGER, ${Calendars.IS_PRIMARY} INTEGER)")
                db.execSQL("CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "${Events.CALENDAR_ID} INTEGER, ${Events.TITLE} TEXT, ${Events.DESCRIPTION} TEXT, " +
                        "${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, ${Events.EVENT_TIMEZONE} TEXT, " +
                        "${Events.RRULE} TEXT, ${Events.AVAILABILITY} INTEGER, ${Events.HAS_ALARM} INTEGER)")
                db.execSQL("CREATE TABLE reminders (${Reminders._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "${Reminders.EVENT_ID} INTEGER, ${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)")
                db.insert("calendars", null, ContentValues().apply {
                    put(Calendars.CALENDAR_DISPLAY_NAME, "Calendar")
                    put(Calendars.VISIBLE, 1)
                    put(Calendars.IS_PRIMARY, 1)
                })
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val table = when (matcher.match(uri)) {
            CALENDARS -> "calendars"
            EVENTS -> "events"
            // Not queried by the app; lets a test see the reminder it inserted.
            REMINDERS -> "reminders"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return helper.readableDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = when (matcher.match(uri)) {
            EVENTS -> "events"
            REMINDERS -> "reminders"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return ContentUris.withAppendedId(uri, helper.writableDatabase.insert(table, null, values))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (matcher.match(uri) != EVENT_ID) throw IllegalArgumentException("Unknown URI $uri")
        val id = arrayOf(uri.lastPathSegment)
        // As on the device, an event's reminders go with it.
        helper.writableDatabase.delete("reminders", "${Reminders.EVENT_ID} = ?", id)
        return helper.writableDatabase.delete("events", "${Events._ID} = ?", id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("The app makes no calendar updates")

    override fun getType(uri: Uri): String? = null

    private companion object {
        const val CALENDARS = 1
        const val EVENTS = 2
        const val EVENT_ID = 3
        const val REMINDERS = 4
    }
}
