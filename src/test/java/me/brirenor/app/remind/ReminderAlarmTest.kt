/*
 * Checks under Robolectric how reminder settings become alarms and how the alarm receiver decides
 * whether to post. The first test reads the shadow AlarmManager after each applySettings call and
 * names every alarm by the slot extra in its PendingIntent. The second test fires the receiver
 * again and again, and each step relies on the state the earlier ones left: the permission,
 * notifications switched on, and no check-in stored for today.
 */
package me.brirenor.app.remind

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.R
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.ReminderSettings
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.reminder.ReminderAlarmReceiver
import me.brirenor.app.reminder.ReminderScheduler
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReminderAlarmTest {
    @get:Rule val state = AppStateRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Asserts that each alarm repeats daily and returns the slot extras sorted, so the order of
     * scheduling does not matter; an alarm without the extra shows as -1.
     */
    private fun scheduledSlots() = alarms.scheduledAlarms.map {
        assertEquals(AlarmManager.INTERVAL_DAY, it.intervalMs)
        shadowOf(it.operation).savedIntent.getIntExtra("extra_reminder_slot", -1)
    }.sorted()

    @Test
    fun applySettingsSchedulesExactlyTheEnabledSlots() {
        ReminderScheduler.applySettings(app, ReminderSettings(enabled = true))
        assertEquals(listOf(0, 1, 2), scheduledSlots())
        // New settings replace the earlier alarms instead of adding to them: with noon off,
        // exactly slots 0 and 2 are left.
        ReminderScheduler.applySettings(app, ReminderSettings(enabled = true, noonEnabled = false))
        assertEquals(listOf(0, 2), scheduledSlots())
        // The soonest alarm must lie after now and no more than one day ahead.
        val next = alarms.scheduledAlarms.minBy { it.triggerAtMs }.triggerAtMs
        val now = System.currentTimeMillis()
        assert(next > now && next <= now + AlarmManager.INTERVAL_DAY)
        ReminderScheduler.applySettings(app, ReminderSettings(enabled = false))
        assertEquals(emptyList<Int>(), scheduledSlots())
    }

    @Test
    fun receiverPostsSmartOrPlainTextOnlyWhenAllowedAndNotCheckedIn() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        // Delivered as the alarm does, then waited for until the receiver finishes its broadcast.
        fun fire(smart: Boolean) {
            val intent = Intent(app, ReminderAlarmReceiver::class.java)
                .putExtra("extra_reminder_slot", 1)
                .putExtra("extra_reminder_smart", smart)
            app.sendBroadcast(intent)
            ShadowLooper.idleMainLooper()
            // single fails unless exactly one registered receiver is a ReminderAlarmReceiver.
            val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is ReminderAlarmReceiver }.broadcastReceiver
            shadowOf(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
        }
        fire(smart = true)
        // Without POST_NOTIFICATIONS granted, the receiver posts nothing.
        assertEquals(0, nm.allNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fire(smart = true)
        val smartText = nm.allNotifications.single().extras.getString(NotificationCompat.EXTRA_TEXT)
        assertEquals(app.getString(R.string.reminder_notif_smart), smartText)
        fire(smart = false)
        // There is still only one notification after the plain fire, so the new post takes the
        // place of the earlier one.
        val n = nm.allNotifications.single()
        assertEquals(app.getString(R.string.reminder_notif_plain), n.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(app.getString(R.string.reminder_notif_title), n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(R.drawable.ic_notification_reminder, n.smallIcon.resId)
        assertEquals(app.getString(R.string.channel_reminder_name), manager.getNotificationChannel(n.channelId).name)
        nm.setNotificationsEnabled(false)
        // Clears the earlier notification so the next count starts at zero while posting is
        // switched off.
        manager.cancelAll()
        fire(smart = true)
        assertEquals(0, nm.allNotifications.size)
        nm.setNotificationsEnabled(true)
        runBlocking {
            // A check-in dated today, in LocalDate's ISO text, keeps the receiver from posting
            // even with smart text asked for.
            CheckinRepository(app).insertCheckin(
                CheckinRecord(date = LocalDate.now().toString(), time = "08:00", bristolType = 4, duration = 60),
            )
        }
        fire(smart = true)
        assertEquals(0, nm.allNotifications.size)
    }
}
