/*
 * Shows a reminder notification asking to check a pet's breathing when started with an intent that
 * carries a positive "timestamp" long extra. onHandleIntent first makes sure the notification
 * channel exists through createChannel on Android O and newer. It then builds a notification whose
 * title is the "petname" extra and whose tap opens HomeActivity with the title, message and a
 * notification flag as extras. On older versions the builder sets priority and sound itself, since
 * on O and newer those come from the channel. Every call posts under the same fixed id, so a new
 * reminder replaces the one before it.
 */
package com.melretor.restingrespiratoryratenative.controllers.pets

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import com.melretor.restingrespiratoryratenative.R
import com.melretor.restingrespiratoryratenative.controllers.home.HomeActivity

class NotificationService : IntentService("NotificationService") {

    /**
     * Fixed id passed to notify, so each posted reminder replaces any earlier one still shown
     * rather than stacking beside it.
     */
    private val mNotificationId = 1000
    /**
     * Assigned in one of the two builder branches of onHandleIntent before notify reads it;
     * reading it before assignment would throw.
     */
    private lateinit var mNotification: Notification

    companion object {
        /**
         * Shared by createChannel and the O builder; the two must match for the notification to
         * land in the channel created here.
         */
        const val CHANNEL_ID = "com.melretor.restingrespiratoryrate.CHANNEL_ID"
        const val CHANNEL_NAME = "Heart2Heart Notification"
    }

    private fun createChannel() {
        // Channels exist only from API 26; on older versions this does nothing and the builder
        // settings take the channel's place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create a channel
            val mNotificationManager = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val mNotificationChannel =
                NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                )
            mNotificationChannel.enableVibration(true)
            mNotificationChannel.setShowBadge(true)
            mNotificationChannel.enableLights(true)
            mNotificationChannel.lightColor = Color.parseColor("#e8334a")
            mNotificationChannel.description = "Heart2Heart notification"
            mNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Runs on every intent; registering an id that already exists does not add a second
            // channel.
            mNotificationManager.createNotificationChannel(mNotificationChannel)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        createChannel()
        // A null intent, missing extras or a missing "timestamp" key all give 0, since getLong
        // defaults to 0, and then no notification is posted.
        val timeToNotify: Long = if (intent != null && intent.extras != null) {
            intent.extras!!.getLong("timestamp")
        } else {
            0
        }

        if (timeToNotify > 0) {
            val intentToHomeActivity = Intent(
                this,
                HomeActivity::class.java
            )
            // Null if the extra is absent, which leaves the notification without a title.
            val title = intent?.getStringExtra("petname")
            val message = resources.getString(R.string.check_breathing)
            intentToHomeActivity.putExtra("title", title)
            intentToHomeActivity.putExtra("message", message)
            intentToHomeActivity.putExtra("notification", true)
            // Needed to start an activity from a service context, which has no task of its own.
            intentToHomeActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras with the latest title and message.
            val notificationPendingIntent = PendingIntent.getActivity(
                applicationContext,
                0, intentToHomeActivity, PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmSound =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotification = Notification.Builder(this, CHANNEL_ID)
                    .setContentIntent(notificationPendingIntent)
                    .setSmallIcon(R.drawable.ic_baseline_info_24)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setStyle(Notification.BigTextStyle().bigText(message))
                    .setContentText(message).build()
            } else {
                // Pre-O path: priority and sound are set here because no channel supplies them.
                mNotification = Notification.Builder(this)
                    .setContentIntent(notificationPendingIntent)
                    .setSmallIcon(R.drawable.ic_baseline_info_24)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(title)
                    .setStyle(Notification.BigTextStyle().bigText(message))
                    .setSound(alarmSound)
                    .setContentText(message).build()
            }
            val mNotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            mNotificationManager.notify(mNotificationId, mNotification)
        }
    }

}
