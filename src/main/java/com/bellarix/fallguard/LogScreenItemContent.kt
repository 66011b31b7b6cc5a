/*
 * Renders one lazy-list entry as small monospaced text, fetching the line by index from the
 * captured list and tinting it by the event keywords it contains.
 */
package com.bellarix.fallguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class LogScreenItemContent(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a String, since anything else throws ClassCastException here; the
        // colour rules below stop at the first match, so a line with both FEHLER and TRIGGER is
        // red, not amber.
        val line = items[index] as String
        // Colour each log line by the kind of event it reports
        val color = when {
            "AUFPRALL" in line || "TRIGGER" in line || "PRE-ALARM" in line -> Color(0xFFFF5252)
            "FEHLER" in line -> Color(0xFFFFAB00)
            "abgebrochen" in line || "Abgebrochen" in line -> Color(0xFF69F0AE)
            "Druck-Check" in line || "Accel-only" in line || "PEAK" in line -> Color(0xFF80DEEA)
            else -> Color(0xFF888888)
        }
        Text(
            text = line,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            color = color,
            lineHeight = 16.sp,
        )
    }
}
