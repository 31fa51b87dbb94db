/*
 * Exposes the key that ObservableKeyedArrayList uses to find an element.
 */
package org.amnezia.awg.databinding

/** An object that a keyed list finds by its key. */
interface Keyed<K> {
    val key: K
}
