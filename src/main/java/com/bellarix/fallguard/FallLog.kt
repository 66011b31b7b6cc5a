/*
 * Keeps an in-memory, newest-first list of at most 200 timestamped debug lines and also passes
 * each message to Logcat under the FallGuard tag.
 */
package com.bellarix.fallguard

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.collections.ArrayDeque

object FallLog {
    private const val MAX = 200
    private val buf = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    fun d(msg: String) {
        synchronized(buf) {
            val line = "${fmt.format(Date())}  $msg"
            buf.addFirst(line)
            // Adding at the front and removing from the back drops the oldest line.
            if (buf.size > MAX) buf.removeLast()
        }
        Log.d("FallGuard", msg)
    }

    fun entries(): List<String> = synchronized(buf) { buf.toList() }
    fun clear() = synchronized(buf) { buf.clear() }
}
