package com.example.ble_demo

/**
 * Hides all five secondary pages in preparation for the persistent alert.
 */
fun SolarControllerViewModel.prepareForPersistentBmsAlert() {
    hideSystemSettings()
    hideBluetoothPage()
    hideDebugPage()
    hideMeasurementCalibrationPage()
    hideSystemInfoPage()
}
