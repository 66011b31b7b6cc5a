package com.bellarix.fallguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * AlarmReceiver — forwards alarm and sensor broadcasts to plain function callbacks,
 * and places the fallback phone call itself.
 */
class AlarmReceiver : BroadcastReceiver() {

    // ── Callbacks ──────────────────────────────────────────────────
    // These are plain function references — no Intent types involved
    var onPreAlarm:       (() -> Unit)?                                                       = null
    var onAlarmCancelled: (() -> Unit)?                                                       = null
    var onSensorUpdate:   ((Float, Float, Float, Float, Boolean) -> Unit)?                    = null

    companion object {
        const val ACTION_PRE_ALARM       = "com.bellarix.fallguard.PRE_ALARM"
        const val ACTION_ALARM_CANCELLED = "com.bellarix.fallguard.ALARM_CANCELLED"
        const val ACTION_SENSOR_UPDATE   = "com.bellarix.fallguard.SENSOR_UPDATE"
        const val ACTION_FALLBACK_CALL   = "com.bellarix.fallguard.FALLBACK_CALL"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {

            ACTION_PRE_ALARM -> {
                onPreAlarm?.invoke()
            }

            ACTION_ALARM_CANCELLED -> {
                onAlarmCancelled?.invoke()
            }

            ACTION_FALLBACK_CALL -> {
                val contact = intent.getStringExtra("contact") ?: return
                // A call that cannot start (no permission, no dialer) is written to the log
                try {
                    val call = Intent(Intent.ACTION_CALL, Uri.parse("tel:$contact"))
                        .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    context.startActivity(call)
                } catch (e: Exception) {
                    FallLog.d("FEHLER: Anruf an $contact nicht gestartet (${e.message})")
                }
            }

            ACTION_SENSOR_UPDATE -> {
                // Extract values here, then pass plain primitives to the callback
                val pressure = intent.getFloatExtra("pressure", 0f)
                val accel    = intent.getFloatExtra("accel",    0f)
                val peakAccel = intent.getFloatExtra("peakAccel", 0f)
                val delta    = intent.getFloatExtra("delta",    0f)
                val hasBaro  = intent.getBooleanExtra("hasBaro", true)
                onSensorUpdate?.invoke(pressure, accel, peakAccel, delta, hasBaro)
            }
        }
    }
}
