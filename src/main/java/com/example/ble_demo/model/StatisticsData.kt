package com.example.ble_demo.model

/**
 * Energy statistics of the device ($QUERY,ENERGY). Nothing reads a field of it yet; the view
 * model only holds, replaces and resets it.
 */
class StatisticsData
