/*
 * Pairs a revision number with a list of record headers.
 */
package com.example.ble_demo.ble

data class KeyRecordCatalog(val revision: Long, val records: List<KeyRecordInfo>)
