/*
 * Drives the fall-alarm screens by keeping one UiState flow for the UI, filled from stored
 * preferences and from events delivered through AlarmReceiver. A pre-alarm starts vibration, an
 * alarm sound and a 15-step countdown. Leaving the PRE_ALARM screen ends the countdown, while
 * letting it finish asks FallDetectionService to send an emergency. The alarm_active preference
 * lets a pre-alarm resume after a process restart, and cancelling or sending clears it and stops
 * sound and vibration.
 */
package com.bellarix.fallguard

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FallGuardViewModel(app: Application) : AndroidViewModel(app) {

    enum class Screen { DASHBOARD, PRE_ALARM, SETTINGS, LOGS, INFO }

    /**
     * Every field has a default, so the first emission shows the dashboard with zero readings
     * until sensor updates arrive. The countdown of 15 matches the countdown start, and 0.02
     * matches the preference fallback read in init.
     */
    data class UiState(
        val screen: Screen = Screen.DASHBOARD,
        val pressureHpa: Float = 0f,
        val accelMs2: Float = 0f,
        val peakAccelMs2: Float = 0f,
        val pressureDelta: Float = 0f,
        val countdown: Int = 15,
        val hasPressureSensor: Boolean = false,
        val emergencyContact: String = "",
        val baroSensitivity: Float = 0.02f
    )

    /**
     * Every update replaces the whole value through copy, so fields not named in a call keep their
     * previous values.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val prefs: SharedPreferences =
        app.getSharedPreferences("fallguard", Context.MODE_PRIVATE)

    private var vibrator: Vibrator? = null
    private var ringtone: Ringtone? = null
    private var countdownJob: Job? = null

    /**
     * The callbacks turn the receiver's events into actions here. The sensor callback writes
     * pressure, current and peak acceleration, pressure delta and sensor presence in a single
     * copy.
     */
    private val receiver = AlarmReceiver().apply {
        onPreAlarm = { startPreAlarm() }
        onAlarmCancelled = { handleAlarmCancelled() }
        onSensorUpdate = { p, a, pk, d, b ->
            _state.value = _state.value.copy(
                pressureHpa = p, accelMs2 = a, peakAccelMs2 = pk,
                pressureDelta = d, hasPressureSensor = b
            )
        }
    }

    init {
        _state.value = _state.value.copy(
            emergencyContact = prefs.getString("emergency_contact", "") ?: "",
            baroSensitivity = prefs.getFloat("baro_sensitivity", 0.02f)
        )

        val filter = IntentFilter().apply {
            addAction(AlarmReceiver.ACTION_PRE_ALARM)
            addAction(AlarmReceiver.ACTION_ALARM_CANCELLED)
            addAction(AlarmReceiver.ACTION_SENSOR_UPDATE)
            addAction(AlarmReceiver.ACTION_FALLBACK_CALL)
        }
        // RECEIVER_NOT_EXPORTED: Broadcasts nur von eigenem Service
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)

        // Pre-Alarm nach Prozess-Neustart wiederherstellen
        if (prefs.getBoolean("alarm_active", false)) {
            FallLog.d("ViewModel: alarm_active in Prefs gefunden – Pre-Alarm wiederhergestellt")
            startPreAlarm()
        }
    }

    private fun startPreAlarm() {
        _state.value = _state.value.copy(screen = Screen.PRE_ALARM, countdown = 15)
        startVibration()
        startAlarmSound()
        // Cancelling the old job first makes a repeated pre-alarm restart at 15, instead of
        // running two countdowns that could both send an emergency.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            for (i in 15 downTo 1) {
                _state.value = _state.value.copy(countdown = i)
                delay(1000)
                // The check runs after each one-second wait. Once cancelAlarm or
                // handleAlarmCancelled has set the screen to DASHBOARD, the loop returns before
                // reaching sendEmergency. With no interruption, the 15 iterations take about 15
                // seconds, and the last value shown is 1.
                if (_state.value.screen != Screen.PRE_ALARM) return@launch
            }
            sendEmergency()
        }
    }

    /** Wird vom UI aufgerufen. */
    fun cancelAlarm() {
        countdownJob?.cancel()
        stopVibration()
        stopAlarmSound()
        prefs.edit().putBoolean("alarm_active", false).apply()
        _state.value = _state.value.copy(screen = Screen.DASHBOARD)
        FallLog.d("ViewModel: Alarm durch Nutzer abgebrochen")
        val app = getApplication<Application>()
        // Unlike handleAlarmCancelled, this path also reports the cancellation to
        // FallDetectionService with ACTION_CANCEL_ALARM.
        app.startService(Intent(app, FallDetectionService::class.java).apply {
            action = FallDetectionService.ACTION_CANCEL_ALARM
        })
    }

    /** Wird aufgerufen, wenn der Alarm über die Benachrichtigung abgebrochen wurde. */
    private fun handleAlarmCancelled() {
        countdownJob?.cancel()
        stopVibration()
        stopAlarmSound()
        prefs.edit().putBoolean("alarm_active", false).apply()
        _state.value = _state.value.copy(screen = Screen.DASHBOARD)
        FallLog.d("ViewModel: Alarm über Benachrichtigung abgebrochen")
    }

    /**
     * Runs inside the countdown coroutine, so it does not cancel countdownJob. It resets the local
     * alarm state first, then hands the emergency itself to FallDetectionService.
     */
    private fun sendEmergency() {
        stopVibration()
        stopAlarmSound()
        prefs.edit().putBoolean("alarm_active", false).apply()
        _state.value = _state.value.copy(screen = Screen.DASHBOARD)
        val app = getApplication<Application>()
        app.startService(Intent(app, FallDetectionService::class.java).apply {
            action = FallDetectionService.ACTION_SEND_EMERGENCY
        })
    }

    fun openSettings() { _state.value = _state.value.copy(screen = Screen.SETTINGS) }
    fun closeSettings() { _state.value = _state.value.copy(screen = Screen.DASHBOARD) }
    fun openLogs()     { _state.value = _state.value.copy(screen = Screen.LOGS) }
    fun closeLogs()    { _state.value = _state.value.copy(screen = Screen.DASHBOARD) }
    fun openInfo()     { _state.value = _state.value.copy(screen = Screen.INFO) }
    fun closeInfo()    { _state.value = _state.value.copy(screen = Screen.DASHBOARD) }

    fun saveContact(number: String) {
        prefs.edit().putString("emergency_contact", number).apply()
        _state.value = _state.value.copy(emergencyContact = number)
    }

    fun saveSensitivity(value: Float) {
        prefs.edit().putFloat("baro_sensitivity", value).apply()
        _state.value = _state.value.copy(baroSensitivity = value)
    }

    private fun startVibration() {
        val app = getApplication<Application>()
        // VibratorManager exists from API 31 (S); older versions take the Vibrator service
        // directly.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // The pattern waits 0 ms, vibrates 500 ms, pauses 300 ms and vibrates 500 ms. Repeat index
        // 0 loops the whole pattern until stopVibration cancels it.
        vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 300, 500), 0))
    }

    /**
     * Clearing the reference after cancel lets the cancel, emergency and onCleared paths call this
     * whether or not vibration is running.
     */
    private fun stopVibration() { vibrator?.cancel(); vibrator = null }

    private fun startAlarmSound() {
        // A repeated pre-alarm stops the earlier ringtone before its reference is replaced.
        stopAlarmSound()
        val app = getApplication<Application>()
        // Without a default alarm sound, the default ringtone is used. If getRingtone still
        // returns null, nothing plays and ringtone stays null.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(app, uri)?.also {
            it.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            it.play()
        }
    }

    private fun stopAlarmSound() { ringtone?.stop(); ringtone = null }

    override fun onCleared() {
        super.onCleared()
        stopVibration(); stopAlarmSound()
        // unregisterReceiver throws if the receiver is not registered. Any exception is ignored,
        // so onCleared finishes either way.
        try { getApplication<Application>().unregisterReceiver(receiver) } catch (_: Exception) {}
    }
}
