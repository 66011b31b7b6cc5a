/*
 * Maps a list index to the key computed for that element.
 */
package com.bellarix.fallguard

class LogScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
