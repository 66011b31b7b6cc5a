/*
 * Asks for SMS, call and, from Android 13, notification permission, then starts the detection
 * service and shows the Compose screen for the shared view model. The service is started without
 * waiting for the permission answer.
 */
package com.bellarix.fallguard

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {

    private val vm: FallGuardViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SMS für den Notruf, Anruf als Fallback, Benachrichtigungen ab Android 13
        val permissions = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        requestPermissions(permissions.toTypedArray(), 1)
        // The service calls startForeground in its onCreate, which a start through
        // startForegroundService requires.
        startForegroundService(Intent(this, FallDetectionService::class.java))
        setContent { MaterialTheme { FallGuardScreen(vm) } }
    }
}
