package com.example.ble_demo.model

/**
 * deviceTime defaults to the local clock at construction, so it is not a device reading until set.
 */
data class DeviceInfo(
    val productName: String = "太阳能控制器",        // 产品名称
    val productModel: String = "未知",            // 产品型号
    val productId: String = "未知",               // 产品 ID
    val hardwareVersion: String = "未知",         // 硬件版本
    val softwareVersion: String = "未知",         // 软件版本
    val protocolVersion: String = "0.1.4",        // 协议版本
    val manufacturer: String = "ACME 示例科技",   // 制造商
    val bluetoothName: String = "",               // 蓝牙广播名
    val deviceTime: Long = System.currentTimeMillis(), // 设备时间戳
    val adcChipVersion: String = "未知"           // ADC 芯片版本
)
