package com.example.ble_demo.model

/**
 * The maximum power point found by an MPPT test. Nothing reads a field of it yet.
 */
class MaxPowerPoint
