/*
 * Drives FallDetectionService under Robolectric with shadow sensors whose timestamps are given in
 * milliseconds, and checks its broadcasts, the "alarm_active" preference, the alarm notification
 * and the SMS shadow. The service is built from the intent MainActivity started, so it runs as the
 * app starts it. Sensor events reach the same listener the service registered, so each call to
 * accel or pressure runs onSensorChanged synchronously.
 */
package com.bellarix.fallguard

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager

import androidx.test.core.app.ApplicationProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class FallDetectionServiceTest {

    private val app by lazy { ApplicationProvider.getApplicationContext<Application>() }
    private val prefs by lazy { app.getSharedPreferences("fallguard", Context.MODE_PRIVATE) }
    private val sensors by lazy { app.getSystemService(Context.SENSOR_SERVICE) as SensorManager }

    /** Starts the service as MainActivity does, on a device with or without a barometer. */
    private fun startService(baro: Boolean): FallDetectionService {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // Sensors must be added before the service is created, because onCreate looks them up only
        // once.
        if (baro) shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val start = shadowOf(activity).nextStartedService
        return Robolectric.buildService(FallDetectionService::class.java, start).create().startCommand(0, 1).get()
    }

    private fun sense(type: Int, ms: Long, vararg values: Float) = shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)!!)
            .setTimestamp(ms * 1_000_000).setValues(values).build())

    private fun pressure(ms: Long, hPa: Float) = sense(Sensor.TYPE_PRESSURE, ms, hPa)
    /**
     * The value goes on z only, so the service sees z − 9.81; 35 gives 25.19, above the threshold.
     */
    private fun accel(ms: Long, z: Float) = sense(Sensor.TYPE_ACCELEROMETER, ms, 0f, 0f, z)

    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    private fun command(service: FallDetectionService, intent: Intent) = service.onStartCommand(intent, 0, 2)

    private fun alarmNotification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)

    @Test
    fun impactIsAFallOnlyWithPressureRise() {
        startService(baro = true)
        pressure(0, 1000.00f)
        accel(1500, 35f)
        // The check runs at 2600 ms with baseline 500 ms, which falls back to the 0 ms sample; the
        // rise is 0.
        pressure(2600, 1000.00f)
        assertTrue(broadcasts(AlarmReceiver.ACTION_PRE_ALARM).isEmpty())
        assertFalse(prefs.getBoolean("alarm_active", false))

        prefs.edit().putFloat("baro_sensitivity", 0.1f).commit()    // read at the check
        accel(5000, 35f)
        // The baseline is the 2600 ms sample, 1000.00, so the rise of 0.05 is below the
        // sensitivity of 0.1.
        pressure(6100, 1000.05f)
        assertTrue(broadcasts(AlarmReceiver.ACTION_PRE_ALARM).isEmpty())

        prefs.edit().putFloat("baro_sensitivity", 0.02f).commit()
        accel(9000, 35f)
        // The 6100 ms sample, 1000.05, is now the baseline, so the rise is 0.05, not 0.10, which
        // still passes 0.02.
        pressure(10100, 1000.10f)
        assertEquals(1, broadcasts(AlarmReceiver.ACTION_PRE_ALARM).size)
        assertTrue(prefs.getBoolean("alarm_active", false))
        assertEquals("Abbrechen", alarmNotification().actions.single().title)

        accel(11000, 35f)    // no new alarm while one is active
        pressure(12100, 1000.30f)
        assertEquals(1, broadcasts(AlarmReceiver.ACTION_PRE_ALARM).size)
    }

    @Test
    fun withoutBarometerTheImpactAloneIsAFall() {
        startService(baro = false)
        // 9.8 is within 0.01 of gravity, so no impact.
        accel(0, 9.8f)
        assertTrue(broadcasts(AlarmReceiver.ACTION_PRE_ALARM).isEmpty())
        accel(100, 35f)
        assertEquals(1, broadcasts(AlarmReceiver.ACTION_PRE_ALARM).size)
        assertTrue(prefs.getBoolean("alarm_active", false))
    }

    @Test
    fun sensorUpdateCarriesTheValues() {
        startService(baro = true)
        pressure(0, 1000.0f)
        // 30 − 9.81 = 20.19 starts a pending check, which runs at 1300 ms and confirms a rise of
        // 0.1.
        accel(300, 30f)
        pressure(1000, 1000.1f)
        // 12.8 − 9.81 ≈ 3.0 becomes the current value; the peak stays 20.2 from the 300 ms sample
        // inside the 2 s window.
        accel(1300, 12.8f)
        val update = broadcasts(AlarmReceiver.ACTION_SENSOR_UPDATE).last()
        assertEquals(1000.1f, update.getFloatExtra("pressure", 0f), 0.001f)
        assertEquals(3.0f, update.getFloatExtra("accel", 0f), 0.01f)
        assertEquals(20.2f, update.getFloatExtra("peakAccel", 0f), 0.01f)
        // The delta looks back to 300 ms, whose last sample is 1000.0 at 0 ms.
        assertEquals(0.1f, update.getFloatExtra("delta", 0f), 0.001f)
        assertTrue(update.getBooleanExtra("hasBaro", false))
    }

    @Test
    fun emergencySendsSmsOrFallsBackToCall() {
        val service = startService(baro = false)
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        FallGuardViewModel(app)  // registers AlarmReceiver, which places the fallback call
        prefs.edit().putString("emergency_contact", "0170 1234567").commit()

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        command(service, Intent(FallDetectionService.ACTION_SEND_EMERGENCY))
        assertEquals("0170 1234567", sms.lastSentTextMessageParams.destinationAddress)
        assertTrue(broadcasts(AlarmReceiver.ACTION_FALLBACK_CALL).isEmpty())

        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        sms.clearLastSentTextMessageParams()
        // With the permission denied, the check in sendEmergency throws, so no SMS is sent and the
        // fallback broadcast follows.
        command(service, Intent(FallDetectionService.ACTION_SEND_EMERGENCY))
        assertNull(sms.lastSentTextMessageParams)
        assertEquals("0170 1234567", broadcasts(AlarmReceiver.ACTION_FALLBACK_CALL).single().getStringExtra("contact"))
        // Delivers the broadcast to the receiver, which the test expects to start an ACTION_CALL
        // with a tel: URI.
        shadowOf(Looper.getMainLooper()).idle()
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:0170 1234567"), call.data)

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        prefs.edit().putString("emergency_contact", " ").commit()
        command(service, Intent(FallDetectionService.ACTION_SEND_EMERGENCY))
        // A blank number returns before the send, so the SMS params stay cleared and no second
        // fallback is broadcast.
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(1, broadcasts(AlarmReceiver.ACTION_FALLBACK_CALL).size)
    }

    @Test
    fun fallbackCallThatNoDialerTakesIsLogged() {
        FallGuardViewModel(app)
        // Makes Robolectric fail activity starts that nothing resolves, so the receiver's call
        // start has no dialer.
        shadowOf(app).checkActivities(true)
        app.sendBroadcast(Intent(AlarmReceiver.ACTION_FALLBACK_CALL).setPackage(app.packageName)
            .putExtra("contact", "0170 1234567"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(FallLog.entries().first().contains("FEHLER: Anruf an 0170 1234567 nicht gestartet"))
    }

    @Test
    fun onlyTheNotificationCancelBroadcastsAlarmCancelled() {
        val service = startService(baro = false)
        accel(0, 35f)
        // An in-app cancel carries no extra, so no ALARM_CANCELLED broadcast is expected.
        command(service, Intent(FallDetectionService.ACTION_CANCEL_ALARM))
        assertFalse(prefs.getBoolean("alarm_active", true))
        assertNull(alarmNotification())
        assertTrue(broadcasts(AlarmReceiver.ACTION_ALARM_CANCELLED).isEmpty())

        // Cancelling re-armed detection, so this impact raises a second pre-alarm.
        accel(100, 35f)
        val cancel = alarmNotification().actions.single().actionIntent
        // Replays the intent behind the notification's action, which carries the extra.
        command(service, shadowOf(cancel).savedIntent)
        assertFalse(prefs.getBoolean("alarm_active", true))
        assertNull(alarmNotification())
        assertEquals(1, broadcasts(AlarmReceiver.ACTION_ALARM_CANCELLED).size)
        assertEquals(2, broadcasts(AlarmReceiver.ACTION_PRE_ALARM).size)
    }
}
