/*
 * Names each state a factory reset can report, from idle to failed.
 */
package com.example.ble_demo

enum class FactoryResetState {
    IDLE,
    RUNNING,
    SUCCESS_REBOOTING,
    PARTIAL_FAILURE_REBOOTING,
    UNVERIFIED,
    FAILED
}
