/*
 * Hides the settings, Bluetooth, debug, calibration and system info pages on the given view model.
 */
package com.example.ble_demo

fun prepareForPersistentBmsAlert(solarViewModel: SolarControllerViewModel) = with(solarViewModel) {
    hideSystemSettings()
    hideBluetoothPage()
    hideDebugPage()
    hideMeasurementCalibrationPage()
    hideSystemInfoPage()
}
