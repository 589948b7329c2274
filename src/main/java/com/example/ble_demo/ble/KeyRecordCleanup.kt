/*
 * Bundles a catalog and curves with an integer count of removed items.
 */
package com.example.ble_demo.ble

data class KeyRecordCleanup(
    val catalog: KeyRecordCatalog,
    val curves: List<KeyRecordCurve>,
    val removed: Int,
)
