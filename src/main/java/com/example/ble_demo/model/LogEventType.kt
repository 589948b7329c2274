package com.example.ble_demo.model

/**
 * Declaration order fixes ordinal() and values() order, so inserting or reordering entries changes
 * both.
 */
enum class LogEventType {
    CONNECTION,          // Connected
    DISCONNECTION,       // Disconnected
    BATTERY_LOW,         // Battery critically low
    BATTERY_FULL,        // Battery charged to full
    LOAD_ON,            // Load turned on
    LOAD_OFF,           // Load turned off
    USB_ON,             // USB enabled
    USB_OFF,            // USB disabled
    AUTO_LOAD_ON,       // Auto load enabled
    AUTO_LOAD_OFF,      // Auto load disabled
    LOW_VOLTAGE_PROTECTION_ON, // Low voltage protection enabled
    LOW_VOLTAGE_PROTECTION_OFF, // Low voltage protection disabled
    OVERHEAT_PROTECTION_ON, // Overheat protection enabled
    OVERHEAT_PROTECTION_OFF, // Overheat protection disabled
    /**
     * These three report a detection only; unlike the protection toggles above, no matching
     * cleared event exists.
     */
    OVERVOLTAGE,        // Overvoltage detected
    UNDERVOLTAGE,       // Undervoltage detected
    OVERTEMPERATURE,    // Overtemperature detected
    CHARGE_STAGE_TRANSITION, // Charging stage transition
    CHARGING_START,     // Charging started
    CHARGING_COMPLETE,  // Charging completed
    SYSTEM,             // System status/general information
    SOLAR_CONNECTED,    // Solar panel connected
    SOLAR_DISCONNECTED,  // Solar panel disconnected
    BATTERY_PARAM_CHANGED, // Battery capacity/type changed
    LOAD_PARAM_CHANGED,   // Load mode/parameters changed
    CAPACITY_TEST,         // Battery capacity test
    BATTERY_OPEN_CIRCUIT   // Battery open circuit detected (disconnected)
}
