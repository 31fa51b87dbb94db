/*
 * Both key lookups scan the list from the front and compare with equals. The first of several
 * equal keys wins, and a missing key gives false or null.
 */
package org.amnezia.awg.databinding

import androidx.databinding.ObservableArrayList

/** An observable list whose elements are also found by their keys. */
class ObservableKeyedArrayList<K, E : Keyed<out K>> : ObservableArrayList<E>() {
    fun containsKey(key: K) = any { it.key == key }

    operator fun get(key: K): E? = firstOrNull { it.key == key }
}
