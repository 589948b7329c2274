/*
 * Orders battery voltage classes by ascending volts, so sorting puts lower values first.
 */
package com.example.ble_demo

import com.example.ble_demo.model.BatteryVoltageClass

class VoltsComparator : Comparator<BatteryVoltageClass> {
    override fun compare(a: BatteryVoltageClass, b: BatteryVoltageClass): Int {
        return compareValues(a.volts, b.volts)
    }
}
