package com.example.ble_demo.ble

import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.MaxPowerPoint
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.SystemVoltage
import java.util.Calendar
import kotlin.math.abs

class BleProtocolParser {

    private var solarViewModel: SolarControllerViewModel? = null

    fun parseKeyValuePairs(paramString: String): Map<String, String> {
        val keyValueMap = mutableMapOf<String, String>()
        try {
            if (!paramString.isNullOrEmpty()) {
                val content = paramString.split(',')
                for (pair in content){
                    if (pair.contains('=')) {
                        val content2 = pair.split('=', limit = 2)
                        val key = content2[0].trim()
                        val value = content2[1].trim()
                        keyValueMap[key] = value
                    }
                }
                log("${keyValueMap.size}${keyValueMap.keys}")
            }
        } catch (e: Exception) {
            log("解析键值对时出错: ${e.message}")
        }
        return keyValueMap
    }

    fun parseBatteryType(typeStr: String): Int {
        val directInt = typeStr.toIntOrNull()
        val parsedInt = directInt ?: Regex("").find(typeStr)?.groupValues?.get(1)?.toIntOrNull()
        return parsedInt?.takeIf { BatteryType.fromProtocolId(it) != null } ?: -1
    }

    private fun parseVoltageClassSet(raw: String?): Set<BatteryVoltageClass> {
        if (raw.isNullOrBlank() || raw == "0" || raw.equals("NONE", ignoreCase = true)) {
            return emptySet()
        }
        return raw.split(' ')
            .mapNotNull { token -> BatteryVoltageClass.fromVolts(token.trim().toIntOrNull() ?: 0) }
            .toSet()
    }

    private fun requiredFloat(map: Map<String, String>, key: String): Float {
        return map[key]?.toFloatOrNull() ?: error("missing $key")
    }

    private fun requiredInt(map: Map<String, String>, key: String): Int {
        return map[key]?.toIntOrNull() ?: error("missing $key")
    }

    private fun parseBatteryProfile(
        params: Map<String, String>,
        voltageClass: BatteryVoltageClass
    ): BatteryConfig {
        val batteryType = BatteryType.fromProtocolId(requiredInt(params, "")) ?: error("invalid T")
        return BatteryConfig(
            type = batteryType,
            systemVoltage = when (voltageClass) {
                BatteryVoltageClass.V12 -> SystemVoltage.V12
                BatteryVoltageClass.V24 -> SystemVoltage.V24
                BatteryVoltageClass.V36, BatteryVoltageClass.V48 -> SystemVoltage.AUTO
            },
            ratedQ = requiredFloat(params, ""),
            lowVoltageLoadOut = requiredFloat(params, ""),
            absorptionMinutes = requiredInt(params, ""),
            fvOffset = requiredFloat(params, ""),
            fv = requiredFloat(params, ""),
            ovDropReconnect = requiredFloat(params, ""),
            ov = requiredFloat(params, ""),
            eqv = requiredFloat(params, ""),
            ueqrt = requiredFloat(params, "") - 0.5f,
            oeqrt = requiredFloat(params, ""),
            equalizeIntervalDays = requiredInt(params, ""),
            overdischargeMaxDays = requiredInt(params, ""),
            lowVoltageReconnect = requiredFloat(params, ""),
            hvdReconnect = requiredFloat(params, ""),
            ovp = requiredFloat(params, ""),
            uvp = requiredFloat(params, "")
        )
    }

    fun validateAndConvertTimestamp(rawTimestamp: Long): Long {
        log("🕐 [时间戳验证] 原始时间戳: $rawTimestamp")
        if (rawTimestamp <= 0) {
            log("❌ [时间戳错误] 时间戳为0或负数，返回0（表示未获取到设备时间）")
            return 0L
        }
        val timestampStr = rawTimestamp.toString()
        val timestampLength = timestampStr.length
        val convertedTimestamp = when (timestampLength) {
            10 -> {
                val msTimestamp = rawTimestamp * 1000
                log("✅ [时间戳转换] $rawTimestamp$msTimestamp")
                msTimestamp
            }
            13 -> {
                log("✅ [时间戳验证] $rawTimestamp (13位毫秒，无需转换)")
                rawTimestamp
            }
            else -> {
                log("$timestampLength$rawTimestamp")
                val fallbackTimestamp = rawTimestamp * 1000
                log("🔄 [时间戳转换] 异常处理后: $fallbackTimestamp")
                fallbackTimestamp
            }
        }
        return convertedTimestamp
    }

    private fun calendarFieldsToLocalMillis(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
        Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, second)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    private fun formatTimezoneOffsetLabel(offsetMinutes: Int): String {
        val sign = if (offsetMinutes >= 0) "+" else "-"
        val absMinutes = abs(offsetMinutes)
        return String.format("UTC%s%02d:%02d", sign, absMinutes / 60, absMinutes % 60)
    }

    private fun updateMpptTestStatus(isRunning: Boolean, remainingTime: Int, maxPowerPoint: MaxPowerPoint) {        // 更新MPPT测试状态
        try {
            solarViewModel?.updateMpptTestStatus(
                MpptTestStatus(
                    isRunning = isRunning,
                    remainingTime = remainingTime,
                    maxPowerPoint = maxPowerPoint
                )
            )
            log("$isRunning$remainingTime")
        } catch (e: Exception) {
            log("${e.message}")
        }
    }

    private data class ParsedErr(val cmd: String, val code: String, val detail: String)

}
