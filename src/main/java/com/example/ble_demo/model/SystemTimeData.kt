package com.example.ble_demo.model

/**
 * Device clock and auto-calibration status. The first seven fields are the device time, the phone
 * time the snapshot was taken, sync state and time zone; the rest is the device's auto-calibration
 * status ($TIME_CAL,STATUS), of which the time-sync gate reads baseline validity, baseline time
 * and minimum interval. On disconnect every field but the 3rd, 7th and 8th is reset.
 */
data class SystemTimeData(
    val deviceTime: Long = 0L,                       // 设备时间 ms
    val rawDeviceTime: Long = 0L,                    // 原始设备时钟
    val currentTimeMillis: Long = 0L,                // 手机时间 ms
    val lastTimeSyncAtMs: Long = 0L,                 // 上次同步时间
    val synced: Boolean = false,                     // 是否已同步
    val timeOffsetMs: Long = 0L,                     // 设备与手机时差
    val timeZone: String = "",                       // 时区
    val timezoneLabel: String = "",                  // 时区标签
    val autoCalibrationState: Int = 0,
    val autoCalibrationBaselineValid: Boolean = false,
    val autoCalibrationBaselineTime: Long = 0L,      // 校准基准时间 ms
    val autoCalibrationLastTime: Long = 0L,
    val autoCalibrationLastOffsetMs: Long = 0L,
    val autoCalibrationTotalOffsetMs: Long = 0L,
    val autoCalibrationMinIntervalSec: Long = 0L,    // 最小校准间隔 s
    val autoCalibrationPpm: Int = 0,
    val autoCalibrationCount: Int = 0,
    val autoCalibrationStatusTime: Long = 0L,
    val autoCalibrationEnabled: Boolean = false
)
