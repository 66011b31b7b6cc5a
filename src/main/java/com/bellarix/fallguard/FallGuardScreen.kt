/*
 * Compose UI for a fall-detection app. One entry composable collects the view model's state flow
 * and shows exactly one screen, chosen by the screen field of the current snapshot. Each screen
 * gets that same UiState snapshot, plus either the whole view model or method references for its
 * callbacks, so navigation happens only by the view model changing screen. The settings screen
 * keeps its edits in local Compose state until Save, which calls saveContact, saveSensitivity and
 * closeSettings in that order. The log screen does not observe the view model at all; it polls
 * FallLog every 500 ms while it is shown.
 */
package com.bellarix.fallguard

import android.content.Intent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun FallGuardScreen(vm: FallGuardViewModel) {
    // collectAsState recomposes this function each time the state flow emits, so a new screen
    // value or a new sensor reading redraws the active screen with the latest snapshot.
    val uiState by vm.state.collectAsState()

    // Only the branch matching uiState.screen is composed; leaving a screen removes it from
    // composition and discards anything it remembered, including unsaved settings input.
    when (uiState.screen) {
        FallGuardViewModel.Screen.DASHBOARD  -> DashboardScreen(uiState, vm)
        // The pre-alarm screen gets only cancelAlarm, so its one way out is cancelling; the
        // countdown value itself is supplied by the view model through state.countdown.
        FallGuardViewModel.Screen.PRE_ALARM  -> PreAlarmScreen(uiState, vm::cancelAlarm)
        FallGuardViewModel.Screen.SETTINGS   -> SettingsScreen(uiState, vm)
        // Info and log screens take plain lambdas instead of the view model, so they can only
        // trigger the navigation passed in here.
        FallGuardViewModel.Screen.INFO       -> InfoScreen(uiState, vm::closeInfo, vm::openLogs)
        FallGuardViewModel.Screen.LOGS       -> LogScreen(vm::closeLogs)
    }
}

// ─── Dashboard ───────────────────────────────────────────────────────────────

@Composable
private fun DashboardScreen(state: FallGuardViewModel.UiState, vm: FallGuardViewModel) {
    // SpaceBetween with fillMaxSize spreads the top spacer, logo, status row and the
    // card-and-buttons column evenly over the full screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFE0EEEF))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Spacer(Modifier.height(8.dp))

        // ── Logo bild mit Titel ───────────────────────────────────────────────
        Image(
            painter            = painterResource(R.drawable.logo_with_text),
            contentDescription = "Sturzmelder",
            modifier           = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp),
            contentScale       = ContentScale.FillWidth,
        )

        // ── Status ───────────────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The status dot and "SCHUTZ AKTIV" text are fixed strings and colours; nothing in
            // UiState changes them.
            Text("●", color = Color(0xFF2E7D32), fontSize = 18.sp)
            Spacer(Modifier.width(6.dp))
            Text(
                "SCHUTZ AKTIV",
                color         = Color(0xFF2E7D32),
                fontSize      = 12.sp,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 3.sp
            )
        }

        // ── Info card ────────────────────────────────────────────────────────
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // isBlank counts an empty or whitespace-only number as missing, so a contact saved as
            // "   " still shows the warning card.
            if (state.emergencyContact.isBlank()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors   = CardDefaults.cardColors(containerColor = Color(0xFFF57F17)),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            "⚠️ Keine Notfallnummer gesetzt!\nBitte unter Einstellungen hinzufügen.",
                            fontSize   = 13.sp,
                            color      = Color(0xFF664D03),
                            lineHeight = 19.sp
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }


            // ── Buttons ───────────────────────────────────────────────────────
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.Top,
            )  {
                // Both buttons use weight(1f), so they split the row width equally after the 8 dp
                // gap regardless of label length.
                OutlinedButton(
                    onClick  = vm::openSettings,
                    modifier = Modifier.weight(1f),
                    colors   = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFF1A3C3D)
                    ),
                ) {
                    Text("⚙️  Einstellungen")
                }
                OutlinedButton(
                    onClick  = vm::openInfo,
                    modifier = Modifier.weight(1f),
                    colors   = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFF4A6B6D)
                    ),
                ) {
                    Text("ℹ️  Sensordetails")
                }
            }

        }

    }
}

// ─── Pre-Alarm ────────────────────────────────────────────────────────────────

@Composable
private fun PreAlarmScreen(state: FallGuardViewModel.UiState, onCancel: () -> Unit) {
    // The target colour flips between two reds on the parity of countdown, e.g. 10 gives the
    // darker red and 9 the lighter one; each one-second step of the countdown therefore starts a
    // 500 ms tween, producing a pulsing background.
    val bgColor by animateColorAsState(
        targetValue   = if (state.countdown % 2 == 0) Color(0xFFB71C1C) else Color(0xFFD32F2F),
        animationSpec = tween(durationMillis = 500),
        label         = "bg"
    )

    Box(
        modifier         = Modifier
            .fillMaxSize()
            .background(bgColor)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Text(
                "STURZ ERKANNT",
                color         = Color.White,
                fontSize      = 22.sp,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 3.sp
            )
            // The large number and the sentence below both read state.countdown directly, so they
            // always show the same value.
            Text(
                "${state.countdown}",
                color      = Color.White,
                fontSize   = 120.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 120.sp
            )
            Text(
                "Notruf wird gesendet in\n${state.countdown} Sekunden",
                color     = Color(0xCCFFFFFF),
                fontSize  = 16.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            // This full-width button is wired to onCancel, which is the view model's cancelAlarm.
            Button(
                onClick  = onCancel,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor   = Color(0xFFB71C1C)
                ),
            ) {
                Text(
                    "✕  ABBRECHEN – Ich bin okay",
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// ─── Settings ─────────────────────────────────────────────────────────────────

@Composable
private fun SettingsScreen(state: FallGuardViewModel.UiState, vm: FallGuardViewModel) {
    // remember seeds the field from state only when SettingsScreen enters composition; later
    // emissions of emergencyContact do not overwrite what the user is typing, and reopening
    // settings re-seeds from the saved value.
    var contactInput by remember { mutableStateOf(state.emergencyContact) }
    // Seeded the same way as the contact; the slider edits only this local copy until Save is
    // pressed.
    var sensitivity  by remember { mutableFloatStateOf(state.baroSensitivity) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement   = Arrangement.spacedBy(24.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = vm::closeSettings) {
                Icon(Icons.AutoMirrored.Default.ArrowBack, "Back")
            }
            Text("Einstellungen", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }

        // Kontakt
        OutlinedTextField(
            value            = contactInput,
            onValueChange    = { contactInput = it },
            label            = { Text("Notrufnummer") },
            placeholder      = { Text("+49 123 456 7890") },
            singleLine       = true,
            keyboardOptions  = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier         = Modifier.fillMaxWidth()
        )

        // Barometer Empfindlichkeit
        if (state.hasPressureSensor) {
            // Without a pressure sensor the slider is hidden, but Save still calls saveSensitivity
            // with the unchanged seeded value.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment     = Alignment.Top
                ) {
                    Text("Barometer-Empfindlichkeit")
                    Text(
                        "%.3f hPa".format(sensitivity),
                        fontWeight = FontWeight.Bold
                    )
                }
                // steps = 28 adds 28 stops between the ends, giving 30 positions spaced (0.15 −
                // 0.005) / 29 = 0.005 hPa apart: 0.005, 0.010, … 0.150.
                Slider(
                    value         = sensitivity,
                    onValueChange = { sensitivity = it },
                    valueRange    = 0.005f..0.15f,
                    steps         = 28,
                    modifier      = Modifier.fillMaxWidth()
                )
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment     = Alignment.Top
                ) {
                    // These captions repeat the slider's valueRange ends; change them together
                    // with the range.
                    Text("sensitiv (0.005)", fontSize = 12.sp, color = Color.Gray)
                    Text("robust (0.15)",    fontSize = 12.sp, color = Color.Gray)
                }
            }
        }

        // The weighted spacer takes all leftover height, pushing the Save button to the bottom of
        // the screen.
        Spacer(Modifier.weight(1f))

        // The back arrow only calls closeSettings, so edits are kept only through this button, and
        // closing last means the screen disappears after both values are handed to the view model.
        Button(
            onClick  = {
                vm.saveContact(contactInput)
                vm.saveSensitivity(sensitivity)
                vm.closeSettings()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Speichern") }
    }
}

// ─── Info ─────────────────────────────────────────────────────────────────────

@Composable
private fun InfoScreen(
    state: FallGuardViewModel.UiState,
    onClose: () -> Unit,
    onOpenLogs: () -> Unit
) {
    Column(
        modifier            = Modifier
            .fillMaxSize()
            .background(Color(0xFFE0EEEF))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Default.ArrowBack, "Back", tint = Color(0xFF1A3C3D))
            }
            Text(
                "Sensordetails",
                fontSize   = 20.sp,
                fontWeight = FontWeight.SemiBold,
                color      = Color(0xFF1A3C3D)
            )
        }

        if (state.hasPressureSensor) {
            // Current absolute pressure, shown to three decimals with the same locale-dependent
            // formatting as the settings screen.
            InfoCard("Luftdruck", "%.3f hPa".format(state.pressureHpa))
            // "%+" always prints a sign, so falls and rises in pressure are shown as e.g.
            // "-0.0120" or "+0.0120".
            InfoCard(
                "Δ Luftdruck (1 s)",
                "%+.4f hPa".format(state.pressureDelta),
                valueColor = when {
                    // Checked in order against the signed delta: with baroSensitivity 0.05, a
                    // delta of 0.06 is orange, 0.02 is green (at least the 0.005 slider minimum),
                    // and any negative delta is grey.
                    state.pressureDelta >= state.baroSensitivity -> Color(0xFFE65100)
                    state.pressureDelta >= 0.005f                -> Color(0xFF2E7D32)
                    else                                         -> Color(0xFF607D8B)
                }
            )
        } else {
            // Shown instead of both pressure cards when the device reports no pressure sensor.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors   = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1))
            ) {
                Text(
                    "ℹ️ Kein Barometer-Sensor – nur Beschleunigung aktiv",
                    modifier = Modifier.padding(16.dp),
                    fontSize = 13.sp,
                    color    = Color(0xFF7A5C00)
                )
            }
        }

        // Live acceleration comes straight from state.accelMs2 with one decimal.
        InfoCard("Beschleunigung (live)", "%.1f m/s²".format(state.accelMs2))
        InfoCard(
            "Peak (2 s)  [Schwelle: 20]",
            "%.1f m/s²".format(state.peakAccelMs2),
            valueColor = when {
                // Thresholds are checked from highest down: a peak of 25 m/s² is red, 12 is orange
                // and 5 is grey; the 20 here matches the number written in the card label, so
                // change them together.
                state.peakAccelMs2 >= 20f -> Color(0xFFD32F2F)
                state.peakAccelMs2 >= 8f  -> Color(0xFFE65100)
                else                      -> Color(0xFF607D8B)
            }
        )

        // The weighted spacer pins the logs button to the bottom, whichever set of cards is shown
        // above it.
        Spacer(Modifier.weight(1f))

        Button(
            onClick  = onOpenLogs,
            modifier = Modifier.fillMaxWidth(),
            colors   = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF1A3C3D),
                contentColor   = Color.White
            )
        ) { Text("📜  Logs anzeigen") }
    }
}

/**
 * Shared row card for the info screen: label on the left in grey, value on the right in bold, with
 * valueColor defaulting to the dark teal used for neutral readings.
 */
@Composable
private fun InfoCard(
    label: String,
    value: String,
    valueColor: Color = Color(0xFF1A3C3D)
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors   = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier              = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Text(label, color = Color(0xFF607D8B), fontSize = 14.sp)
            Text(value, color = valueColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ─── Logs ─────────────────────────────────────────────────────────────────────

@Composable
private fun LogScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // produceState shows one immediate read of FallLog.entries(), then re-reads every 500 ms; the
    // loop runs in a coroutine that is cancelled when LogScreen leaves composition, so it stops
    // when the user navigates away.
    val logs by produceState(initialValue = FallLog.entries()) {
        while (true) {
            delay(500)
            value = FallLog.entries()
        }
    }

    Column(
        modifier            = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A1A1A))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Default.ArrowBack, "Back", tint = Color.White)
            }
            Text("Logs", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Sends the current polled snapshot of the log as plain text, one entry per line;
                // the chooser lets the user pick the receiving app each time.
                TextButton(onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Sturzmelder – Logs")
                        putExtra(Intent.EXTRA_TEXT, logs.joinToString("\n"))
                    }
                    context.startActivity(Intent.createChooser(intent, "Logs senden"))
                }) { Text("📤 Senden", color = Color.White) }
                TextButton(onClick = LogScreenClear) {
                    Text("🗑️ Löschen", color = Color(0xFFEF9A9A))
                }
            }
        }

        // When entries() returns an empty list, a centred placeholder replaces the list; the next
        // poll that returns entries switches back to the LazyColumn.
        if (logs.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Noch keine Logs", color = Color(0xFF555555), fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                modifier               = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement    = Arrangement.spacedBy(2.dp),
            ) {
                // With key = null, items are identified by their position, so rows are matched by
                // index when the list changes between polls.
                items(
                    count = logs.size,
                    key = null,
                    contentType = LogScreenItemContentType(LogScreenNullType, logs),
                    itemContent = LogScreenItemContent(logs)::invoke,
                )
            }
        }
    }
}
