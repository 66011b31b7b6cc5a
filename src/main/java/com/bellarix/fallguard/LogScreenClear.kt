/*
 * Stateless no-argument function object that forwards each call to FallLog.clear().
 */
package com.bellarix.fallguard

object LogScreenClear : () -> Unit {
    override fun invoke() = FallLog.clear()
}
