/*
 * Function object that ignores its argument and always returns null.
 */
package com.bellarix.fallguard

object LogScreenNullType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
