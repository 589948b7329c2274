/*
 * Parses line-resistance replies into values in 0..300. It also runs a set-then-read-back check
 * through a caller-supplied suspend request function, which returns a parsed value or null.
 */
package com.example.ble_demo.ble

/** 线阻命令（SET_LINE_R / GET_LINE_R）的回执解析与校验。 */
object LineResistanceProtocol {
    fun value(raw: String): Int? {
        val normalized = raw.takeIf { it.matches(Regex("[0-9]{1,3}")) }
        return normalized?.toIntOrNull()?.takeIf { it in 0..300 }
    }

    fun response(operation: String, frame: String?, success: Boolean): Int? {
        val expected = "\$RSP,${operation.substringBefore(':')},OK,"
        // For example, "SET_LINE_R:120" expects "$RSP,SET_LINE_R,OK,120" and yields 120. A failed,
        // missing or different frame yields null.
        return frame?.trim()?.takeIf { success && it.startsWith(expected) }?.removePrefix(expected)?.let(::value)
    }

    /**
     * 应用层对 ACK 做语义二次校验：设置回执必须与请求值一致，且读回必须返回同一有效电阻。
     */
    suspend fun saveVerified(value: Int, request: suspend (String) -> Int?): Boolean {
        if (value !in 0..300) return false
        val acknowledged = request("SET_LINE_R:$value")?.takeIf { it == value } ?: return false
        return request("GET_LINE_R") == acknowledged
    }
}
