/*
 * Lists five measurement configuration operations as fixed constants, including NONE.
 */
package com.example.ble_demo.ble

enum class MeasurementConfigOperation { NONE, CALIBRATE, RESET, RESET_ALL, THRESHOLD }
