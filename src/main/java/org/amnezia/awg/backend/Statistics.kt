/*
 * A plain pair of byte counters that both backends return.
 */
package org.amnezia.awg.backend

/** Bytes received and sent over a tunnel, summed over its peers. */
class Statistics(private val rx: Long, private val tx: Long) {
    fun totalRx() = rx

    fun totalTx() = tx
}
