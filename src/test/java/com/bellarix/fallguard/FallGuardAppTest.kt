/*
 * Runs the app's screens through MainActivity under the Compose test rule, injecting broadcasts
 * the way the service sends them and reading back the preferences, started service intents and
 * started activities. Each helper idles the main looper so receivers and view model updates run
 * before assertions.
 */
package com.bellarix.fallguard

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.time.Duration

/** The app's screens through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class FallGuardAppTest {

    /**
     * Init blocks and property initializers run in declaration order, so the reset happens before
     * the rule below is created.
     */
    init {
        // AndroidViewModelFactory keeps the first Application in a static field, while Robolectric
        // makes a new one for each test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app by lazy { ApplicationProvider.getApplicationContext<Application>() }
    private val prefs by lazy { app.getSharedPreferences("fallguard", Context.MODE_PRIVATE) }
    private val warning = "Keine Notfallnummer gesetzt"

    private fun text(text: String) = rule.onNodeWithText(text, substring = true)

    private fun startedServiceActions(): List<String?> =
        generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    private fun broadcast(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
        // Lets Compose recompose after the receiver has updated the state.
        rule.waitForIdle()
    }

    @Test
    fun dashboardShowsProtectionAndWarningAndStartsService() {
        text("SCHUTZ AKTIV").assertExists()
        text(warning).assertExists()
        val started = shadowOf(app).nextStartedService
        assertEquals(FallDetectionService::class.java.name, started.component?.className)
    }

    @Test
    fun settingsSaveNumberAndBlankKeepsWarning() {
        text("⚙️  Einstellungen").performClick()
        // A blank number is entered first; the warning is expected to stay after saving it.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        text("Speichern").performClick()
        text(warning).assertExists()

        text("⚙️  Einstellungen").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("0170 1234567")
        text("Speichern").performClick()
        // Compared after trim(), so spaces around the saved number do not count.
        assertEquals("0170 1234567", prefs.getString("emergency_contact", null)?.trim())
        text(warning).assertDoesNotExist()
        assertEquals("0170 1234567", FallGuardViewModel(app).state.value.emergencyContact.trim())
    }

    @Test
    fun sensorDetailsShowBroadcastValues() {
        text("Sensordetails").performClick()
        broadcast(AlarmReceiver.ACTION_SENSOR_UPDATE) {
            putExtra("pressure", 1013.25f); putExtra("accel", 3.2f); putExtra("peakAccel", 21.5f)
            putExtra("delta", 0.031f); putExtra("hasBaro", true)
        }
        text("1013.250 hPa").assertExists()
        // The pressure is expected with three decimals and the delta with a sign and four
        // decimals.
        text("+0.0310 hPa").assertExists()
        text("3.2 m/s²").assertExists()
        text("21.5 m/s²").assertExists()

        // Only hasBaro is sent; the screen is expected to hide the pressure rows.
        broadcast(AlarmReceiver.ACTION_SENSOR_UPDATE) { putExtra("hasBaro", false) }
        text("Kein Barometer-Sensor").assertExists()
        text("Luftdruck").assertDoesNotExist()
    }

    @Test
    fun preAlarmCountsDownToEmergencyOrIsCancelled() {
        // Discards the plain service start made by MainActivity, so the assertion below sees only
        // the countdown's start.
        startedServiceActions()
        broadcast(AlarmReceiver.ACTION_PRE_ALARM)
        text("STURZ ERKANNT").assertExists()
        text("15 Sekunden").assertExists()
        // 16 s passes the 15 s countdown, after which SEND_EMERGENCY is expected and the dashboard
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        rule.waitForIdle()
        text("SCHUTZ AKTIV").assertExists()
        assertEquals(listOf(FallDetectionService.ACTION_SEND_EMERGENCY), startedServiceActions())

        broadcast(AlarmReceiver.ACTION_PRE_ALARM)
        text("ABBRECHEN").performClick()
        text("SCHUTZ AKTIV").assertExists()
        // After a cancel, the same wait is expected to start only CANCEL_ALARM, with no emergency.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(listOf(FallDetectionService.ACTION_CANCEL_ALARM), startedServiceActions())
        assertEquals(false, prefs.getBoolean("alarm_active", true))
    }

    @Test
    fun repeatedPreAlarmLeavesNoRingtonePlayingAfterCancel() {
        val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Registers the default alarm URI with the media shadow (1000 ms long, no preparation
        // delay), so a player can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), ShadowMediaPlayer.MediaInfo(1000, 0))
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        broadcast(AlarmReceiver.ACTION_PRE_ALARM)
        broadcast(AlarmReceiver.ACTION_PRE_ALARM)
        // Two pre-alarms in a row are expected to leave exactly one player started.
        assertEquals(1, players.count { shadowOf(it).state == ShadowMediaPlayer.State.STARTED })
        text("ABBRECHEN").performClick()
        assertEquals(0, players.count { shadowOf(it).state == ShadowMediaPlayer.State.STARTED })
    }

    @Test
    fun savedAlarmRestoresPreAlarm() {
        prefs.edit().putBoolean("alarm_active", true).commit()
        // A view model built while the flag is set is expected to open on the pre-alarm screen.
        assertEquals(FallGuardViewModel.Screen.PRE_ALARM, FallGuardViewModel(app).state.value.screen)
    }

    @Test
    fun logScreenShowsSendsAndClearsLines() {
        FallLog.d("AUFPRALL: 25.0 m/s²")
        text("Sensordetails").performClick()
        text("Logs anzeigen").performClick()
        text("AUFPRALL: 25.0 m/s²").assertExists()

        text("Senden").performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("AUFPRALL: 25.0 m/s²"))

        text("Löschen").performClick()
        // The empty text is only checked after the Compose clock has moved 600 ms on.
        rule.mainClock.advanceTimeBy(600)
        text("Noch keine Logs").assertExists()
    }
}
