/*
 * Runs as a foreground service that turns accelerometer samples into acceleration less gravity and
 * treats 20 m/s² or more as an impact. With a barometer, the impact only counts as a fall if air
 * pressure has risen by the saved sensitivity when checked one second later. Without a barometer,
 * the impact alone counts. A fall sets the shared "alarm_active" preference, broadcasts the
 * pre-alarm and posts a notification with a cancel action. The app answers through onStartCommand
 * with CANCEL_ALARM or SEND_EMERGENCY. Every sensor event also feeds a throttled broadcast of the
 * current readings.
 */
package com.bellarix.fallguard

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * FallDetectionService — foreground service that watches accelerometer and barometer, raises the
 * pre-alarm on a confirmed fall and sends the emergency SMS, with a call as fallback.
 */
class FallDetectionService : Service(), SensorEventListener {

    companion object {
        const val ACTION_CANCEL_ALARM   = "com.bellarix.fallguard.CANCEL_ALARM"
        /**
         * Makes onStartCommand send the SMS, or broadcast the call fallback, and then end the
         * alarm.
         */
        const val ACTION_SEND_EMERGENCY = "com.bellarix.fallguard.SEND_EMERGENCY"
        /** Set on CANCEL_ALARM when it comes from the alarm notification's cancel action. */
        const val EXTRA_FROM_NOTIFICATION = "fromNotification"

        private const val CHANNEL_SERVICE = "fallguard_service"
        private const val CHANNEL_ALARM   = "fallguard_alarm"
        /**
         * The two IDs differ, so cancelling the alarm notification leaves the foreground
         * notification in place.
         */
        private const val ID_SERVICE = 1
        private const val ID_ALARM   = 2

        /**
         * Compared with the magnitude less standard gravity, so a phone at rest reads near 0, not
         * 9.81.
         */
        private const val IMPACT_THRESHOLD = 20f                // m/s², "[Schwelle: 20]"
        private const val PEAK_WINDOW_NS     = 2_000_000_000L   // "Peak (2 s)"
        /**
         * Pressure baseline offset: before the impact for the check, and before now for the sensor
         * update.
         */
        private const val DELTA_WINDOW_NS    = 1_000_000_000L   // "Δ Luftdruck (1 s)"
        private const val CHECK_DELAY_NS     = 1_000_000_000L   // pressure read this long after an impact
        /**
         * A check runs at least 1 s after the impact and looks back to 1 s before it, so its
         * baseline is usually 2 s old; 3 s plus one older sample covers that.
         */
        private const val PRESSURE_KEEP_NS   = 3_000_000_000L
        /**
         * At most one sensor update broadcast every 250 ms of event time.
         */
        private const val UPDATE_INTERVAL_NS = 250_000_000L

        private const val SMS_TEXT =
            "NOTFALL: Sturz erkannt! Der Alarm wurde nicht abgebrochen. Bitte sofort melden oder Hilfe rufen."
    }

    /**
     * Holds "alarm_active", "baro_sensitivity" and "emergency_contact"; the tests read and write
     * the same file.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var sensorManager: SensorManager
    private lateinit var notificationManager: NotificationManager
    /**
     * Chooses between pressure-confirmed detection and accel-only detection in onImpact.
     */
    private var hasBaro = false

    // (event timestamp, value) pairs, oldest first
    private val accelHistory    = ArrayDeque<Pair<Long, Float>>()
    private val pressureHistory = ArrayDeque<Pair<Long, Float>>()
    private var accel = 0f
    /**
     * While non-null, further impacts are ignored; checkPressure and endAlarm reset it.
     */
    private var impactAt: Long? = null      // an impact waiting for its pressure check
    /**
     * Null until the first event, so that event always sends an update.
     */
    private var lastUpdateAt: Long? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("fallguard", Context.MODE_PRIVATE)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(NotificationChannel(
            CHANNEL_SERVICE, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW))
        notificationManager.createNotificationChannel(NotificationChannel(
            CHANNEL_ALARM, "Sturzalarm", NotificationManager.IMPORTANCE_HIGH))
        // Called in onCreate, so the foreground requirement of MainActivity's
        // startForegroundService is met before the sensors are registered.
        startForeground(ID_SERVICE, Notification.Builder(this, CHANNEL_SERVICE)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.drawable.logo_icon)
            .setOngoing(true)
            .setContentIntent(openApp())
            .build())

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Without an accelerometer no listener is registered and no fall can be detected.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        val baro = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
        hasBaro = baro != null
        // Both sensors share this listener; onSensorChanged tells them apart by sensor type.
        baro?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        FallLog.d("Service gestartet – Barometer: ${if (hasBaro) "ja" else "nein (Accel-only)"}")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or any other action falls through to the return.
        when (intent?.action) {
            ACTION_CANCEL_ALARM -> {
                endAlarm()
                // The in-app cancel has logged and left the pre-alarm screen already.
                if (intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
                    FallLog.d("Service: Alarm über Benachrichtigung abgebrochen")
                    broadcast(Intent(AlarmReceiver.ACTION_ALARM_CANCELLED))
                }
            }
            ACTION_SEND_EMERGENCY -> {
                sendEmergency()
                // Runs after sendEmergency even when it returned early for a blank number or fell
                // back to a call.
                endAlarm()
            }
        }
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Event timestamps are in nanoseconds; every window below compares against them.
        val now = event.timestamp
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val (x, y, z) = event.values
                // Example: z = 35 gives 35 − 9.81 = 25.19, an impact; a phone lying still gives
                // about 0.
                accel = abs(sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH)
                accelHistory.addLast(now to accel)
                // The sample just added has age 0, so the deque never empties and first() cannot
                // fail.
                while (now - accelHistory.first().first > PEAK_WINDOW_NS) accelHistory.removeFirst()
                if (accel >= IMPACT_THRESHOLD) onImpact(now)
            }
            Sensor.TYPE_PRESSURE -> {
                pressureHistory.addLast(now to event.values[0])
                // One sample older than the window stays, as the pressure before the window's start
                while (pressureHistory.size > 1 && now - pressureHistory[1].first > PRESSURE_KEEP_NS) {
                    pressureHistory.removeFirst()
                }
            }
        }
        // There is no timer: the check fires on the first event of either sensor at least 1 s
        // after the impact.
        impactAt?.let { if (now - it >= CHECK_DELAY_NS) checkPressure(it) }
        if (lastUpdateAt.let { it == null || now - it >= UPDATE_INTERVAL_NS }) {
            lastUpdateAt = now
            sendSensorUpdate(now)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * The latest pressure less the last sample taken at or before [time] (else the oldest one
     * kept); 0 before the first sample.
     */
    private fun pressureRiseSince(time: Long): Float {
        // Example: samples (0 ms, 1000.0) and (1000 ms, 1000.1) with time 300 ms give 1000.1 −
        // 1000.0 = 0.1.
        val latest = pressureHistory.lastOrNull() ?: return 0f
        // If no sample is at or before [time], the oldest one kept serves, even though it is later
        // than [time].
        return latest.second - (pressureHistory.lastOrNull { it.first <= time } ?: pressureHistory.first()).second
    }

    private fun onImpact(now: Long) {
        // A second impact during the 1 s wait, or during an active alarm, is dropped, not queued.
        if (impactAt != null || prefs.getBoolean("alarm_active", false)) return
        FallLog.d("AUFPRALL: %.1f m/s²".format(accel))
        if (hasBaro) {
            impactAt = now
        } else {
            FallLog.d("Accel-only: kein Barometer – Aufprall gilt als Sturz")
            raiseAlarm()
        }
    }

    /** Compares the pressure 1 s before the impact with the pressure now, 1 s after it. */
    private fun checkPressure(impact: Long) {
        // Cleared first, so the next impact is accepted whether or not this one is confirmed.
        impactAt = null
        val rise = pressureRiseSince(impact - DELTA_WINDOW_NS)
        // Read at the check, so that a sensitivity saved in the settings applies at once
        val sensitivity = prefs.getFloat("baro_sensitivity", 0.02f)
        // The rise is signed, so a pressure drop never confirms; the default 0.02 is in hPa like
        // the samples.
        val confirmed = rise >= sensitivity
        FallLog.d("Druck-Check: Anstieg %+.3f hPa, Schwelle %.3f hPa – %s"
            .format(rise, sensitivity, if (confirmed) "Sturz bestätigt" else "kein Sturz"))
        if (confirmed) raiseAlarm()
    }

    private fun raiseAlarm() {
        // apply() updates the in-memory value at once, so onImpact sees the flag on the very next
        // event.
        prefs.edit().putBoolean("alarm_active", true).apply()
        FallLog.d("PRE-ALARM: Sturz erkannt, Countdown läuft")
        broadcast(Intent(AlarmReceiver.ACTION_PRE_ALARM))
        // The extra lets onStartCommand tell this cancel from the in-app one; FLAG_UPDATE_CURRENT
        // keeps a reused PendingIntent's extras current.
        val cancel = PendingIntent.getService(this, 0,
            Intent(this, FallDetectionService::class.java)
                .setAction(ACTION_CANCEL_ALARM)
                .putExtra(EXTRA_FROM_NOTIFICATION, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        notificationManager.notify(ID_ALARM, Notification.Builder(this, CHANNEL_ALARM)
            .setContentTitle("STURZ ERKANNT")
            .setContentText("Notruf wird in 15 Sekunden gesendet")
            .setSmallIcon(R.drawable.logo_icon)
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(openApp())
            .addAction(Notification.Action.Builder(null, "Abbrechen", cancel).build())
            .build())
    }

    /** Clears the flag and the alarm notification; detection is armed again. */
    private fun endAlarm() {
        // Setting the flag to false re-arms onImpact; clearing impactAt drops a pending pressure
        // check.
        prefs.edit().putBoolean("alarm_active", false).apply()
        impactAt = null
        notificationManager.cancel(ID_ALARM)
    }

    private fun sendEmergency() {
        // A missing value becomes "", which the blank check below rejects along with spaces only.
        val contact = prefs.getString("emergency_contact", "") ?: ""
        if (contact.isBlank()) {
            FallLog.d("FEHLER: Keine Notfallnummer gespeichert – kein Notruf gesendet")
            return
        }
        try {
            // Throws IllegalStateException when SMS permission is missing, which the catch below
            // turns into the call fallback.
            check(checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                "keine SMS-Berechtigung"
            }
            val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(SmsManager::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            }
            // No sent or delivery intents are passed, so reaching the log line only means this
            // call did not throw.
            sms.sendTextMessage(contact, null, SMS_TEXT, null, null)
            FallLog.d("Notruf-SMS an $contact gesendet")
        } catch (e: Exception) {
            FallLog.d("FEHLER: SMS nicht gesendet (${e.message}) – Anruf an $contact")
            // Any exception from the permission check or the send ends here; the receiver gets the
            // number as "contact".
            broadcast(Intent(AlarmReceiver.ACTION_FALLBACK_CALL).putExtra("contact", contact))
        }
    }

    private fun sendSensorUpdate(now: Long) {
        broadcast(Intent(AlarmReceiver.ACTION_SENSOR_UPDATE)
            .putExtra("pressure", pressureHistory.lastOrNull()?.second ?: 0f)
            .putExtra("accel", accel)
            .putExtra("peakAccel", accelHistory.maxOfOrNull { it.second } ?: 0f)
            .putExtra("delta", pressureRiseSince(now - DELTA_WINDOW_NS))
            .putExtra("hasBaro", hasBaro))
    }

    /** AlarmReceiver is registered RECEIVER_NOT_EXPORTED, so each broadcast goes to the own package. */
    private fun broadcast(intent: Intent) = sendBroadcast(intent.setPackage(packageName))

    private fun openApp(): PendingIntent = PendingIntent.getActivity(this, 0,
        Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

    override fun onDestroy() {
        // Removes this listener from both the accelerometer and the barometer.
        sensorManager.unregisterListener(this)
        super.onDestroy()
    }
}
