/*
 * Parses and checks key-record response frames. fields turns the frame header into a map with
 * unique keys. matches uses that map to decide whether a response frame answers a given
 * comma-separated command. info converts twelve decimal strings into a KeyRecordInfo and enforces
 * range rules and rules between fields. Malformed input makes info and fields throw, while matches
 * turns any exception into false.
 */
package com.example.ble_demo.ble

object KeyRecordProtocol {
    /** 解析帧头（",DATA=" 之前）中的 KEY=VALUE 字段，键必须唯一。 */
    fun fields(frame: String): Map<String, String> {
        // Only the text before ",DATA=" is read, so commas in the payload never become fields. For
        // example, "$RSP,KEYREC,OK,OP=LIST,PAGE=1,DATA=..." yields OP and PAGE, and segments
        // without '=' are dropped.
        val header = frame.trim().substringBefore(",DATA=")
        val pairs = header.split(',')
            .filter { it.contains('=') }
            .map { it.split('=', limit = 2) }
        // A repeated key throws here, and matches turns that into false.
        require(pairs.map { it[0] }.distinct().size == pairs.size)
        return pairs.associate { it[0] to it[1] }
    }

    /**
     * 判断响应帧是否属于给定的关键记录命令。
     * 系统级错误帧总是匹配；解析失败时返回 false。
     */
    fun matches(command: String, frame: String): Boolean = runCatching {
        // These system error prefixes match any command without an OP check.
        if (frame.startsWith("\$ERR,UNKNOWN_CMD") || frame.startsWith("\$ERR,SYSTEM")) return@runCatching true
        // Index 1 of the command is the operation and later indices are its arguments. A command
        // that is too short throws, which yields false.
        val request = command.split(',')
        val response = fields(frame)
        if (response["OP"] != request[1]) return@runCatching false
        if (frame.startsWith("\$ERR,KEYREC,")) return@runCatching true
        if (!frame.startsWith("\$RSP,KEYREC,OK,")) return@runCatching false
        // For LIST and READ, a requested session value of "0" accepts any SID. DELETE needs
        // exactly five command parts and must echo GROUP, MASK and PREV.
        when (request[1]) {
            "STATUS" -> true
            "LIST" -> response["PAGE"] == request[2] &&
                (request[3] == "0" || response["SID"] == request[3])
            "READ" -> response["ID"] == request[2] &&
                response["PAGE"] == request[3] &&
                (request[4] == "0" || response["SID"] == request[4])
            "DELETE" -> request.size == 5 && response["GROUP"] == request[2] &&
                response["MASK"] == request[3] && response["PREV"] == request[4]
            else -> false
        }
    }.getOrDefault(false)

    /**
     * 将 12 个十进制字段解析为 KeyRecordInfo，并校验各字段范围及相互约束。
     * id 为 0 表示空记录，此时所有字段必须为 0。
     */
    fun info(v: List<String>): KeyRecordInfo {
        require(v.size == 12)
        val info = KeyRecordInfo(
            v[0].toLong(), v[1].toLong(), v[2].toInt(), v[3].toInt(),
            v[4].toInt(), v[5].toInt(), v[6].toInt(), v[7].toInt(),
            v[8].toInt(), v[9].toInt(), v[10].toInt(), v[11].toInt(),
        )
        require(info.id in 0L..0xFFFF_FFFFL)
        require(info.timestamp in 0L..0xFFFF_FFFFL)
        require(info.count in 0..75)
        // Each point holds up to ten samples, so valid can reach count * 10.
        require(info.valid in 0..info.count * 10)
        // An empty record with id 0 returns early, before the duration and flag rules.
        if (info.id == 0L) {
            require(v.all { it == "0" })
            return info
        }
        // Each point spans 200 ms, so a count of 25 requires a durationMs of 5000.
        require(info.count > 0 && info.durationMs == info.count * 200)
        require(info.reason in 1..3)
        require(info.flags in 0..7)
        require(info.baseline in 0..0xFFFF)
        require(info.eventMin in 0..0xFFFF)
        require(info.lowMs in 0..info.durationMs)
        require(info.lowMs % 20 == 0)
        // The value 0xFFFF marks startMs or recoveryMs as absent. Otherwise the value must be a
        // multiple of 20 ms inside the duration.
        if (info.startMs != 0xFFFF) {
            require(info.startMs in 0 until info.durationMs)
            require(info.startMs % 20 == 0)
        }
        if (info.recoveryMs != 0xFFFF) {
            require(info.recoveryMs in 0..info.durationMs)
            require(info.recoveryMs % 20 == 0)
        }
        // flags.bit0 必须与“有效样本数不足”一致
        require((info.flags and 1 != 0) == (info.valid != info.count * 10))
        // Bit 2 must be the only flag set and needs both times present. For example, a startMs of
        // 1000 and a recoveryMs of 1000 need a durationMs of at least 6000, which means a count of
        // at least 30.
        if (info.flags and 4 != 0) {
            require(info.flags == 4 && info.baseline in 1..0xFFFE && info.eventMin < info.baseline)
            require(info.startMs != 0xFFFF && info.recoveryMs != 0xFFFF)
            require(info.startMs + info.recoveryMs + 3_000 <= info.durationMs)
            require(info.startMs + 5_000 <= info.durationMs)
        }
        return info
    }
}
