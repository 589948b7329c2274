/*
 * Filters realtime samples by sequence number before they are appended.
 */
package com.example.ble_demo.ble

object RealtimeSamplePolicy {
    /**
     * Returns false for zero or negative sequences and for a repeat of the last consumed one:
     * sequence 5 after 5 fails, 6 passes.
     */
    fun shouldAppend(sequence: Long, lastConsumedSequence: Long): Boolean =
        sequence > 0 && sequence != lastConsumedSequence
}
