/*
 * Serializes key record curves into a checksummed binary blob and parses it back. encode writes a
 * magic number and a record count, then for each curve a colon-joined header string, four ints per
 * sample and six analysis ints plus an estimated flag, and appends a CRC32 of all of it. decode
 * checks size and CRC, replays that layout for any of three earlier versions as well, and
 * validates every value.
 */
package com.example.ble_demo.ble

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.CRC32

object KeyRecordCache {
    fun encode(curves: List<KeyRecordCurve>): ByteArray {
        // More than 32 curves throws, the same limit decode enforces.
        require(curves.size <= MaxRecords)
        val body = ByteArrayOutputStream()
        DataOutputStream(body).use { output ->
            output.writeInt(Magic)
            output.writeInt(curves.size)
            curves.forEach { curve ->
                output.writeUTF(
                    listOf(
                        curve.info.id,
                        curve.info.timestamp,
                        curve.info.valid,
                        curve.info.count,
                        curve.info.durationMs,
                        curve.info.reason,
                        curve.info.flags,
                        curve.info.baseline,
                        curve.info.startMs,
                        curve.info.lowMs,
                        curve.info.recoveryMs,
                        curve.info.eventMin,
                    ).joinToString(":")
                )
                // Each sample takes 16 bytes, so a count of 3 adds 48; every list must hold at
                // least count entries or indexing throws.
                repeat(curve.info.count) { index ->
                    output.writeInt(curve.millivolts[index])
                    output.writeInt(curve.minima[index])
                    output.writeInt(curve.offsets[index])
                    output.writeInt(curve.samples[index])
                }
                // The curve's own analysis is stored when it has one; otherwise one is computed here.
                val analysis = analyzeKeyRecord(curve)
                // Null values are written as -1, which decode maps back to null.
                listOf(
                    analysis.minimum,
                    analysis.start,
                    analysis.before,
                    analysis.drop,
                    analysis.lowDurationMs,
                    analysis.recoveryMs,
                ).forEach { output.writeInt(it ?: UnknownInt) }
                output.writeBoolean(analysis.estimated)
            }
        }
        val payload = body.toByteArray()
        // The payload is followed by its CRC32 as a long.
        return ByteArrayOutputStream().also { result ->
            result.write(payload)
            // DataOutputStream writes the checksum as an 8-byte big-endian long after the payload.
            DataOutputStream(result).writeLong(CRC32().apply { update(payload) }.value)
        }.toByteArray()
    }

    /**
     * Any thrown exception, including failed require checks and reading past the end, yields an
     * empty list.
     */
    fun decode(bytes: ByteArray): List<KeyRecordCurve> = runCatching {
        require(bytes.size in 16..MaxBytes)
        val body = bytes.size - Long.SIZE_BYTES
        val checksum = DataInputStream(ByteArrayInputStream(bytes, body, Long.SIZE_BYTES)).readLong()
        val crc = CRC32().apply { update(bytes, 0, body) }
        // The CRC covers everything except the trailing 8 bytes and is checked before any parsing.
        require(checksum == crc.value)
        DataInputStream(ByteArrayInputStream(bytes, 0, body)).use { input ->
            val magic = input.readInt()
            require(magic in Magic1..Magic)
            val count = input.readInt()
            require(count in 0..MaxRecords)
            List(count) {
                val info = KeyRecordProtocol.info(input.readUTF().split(':'))
                require(info.id != 0L)
                val millivolts = mutableListOf<Int>()
                val offsets = mutableListOf<Int>()
                val minima = mutableListOf<Int>()
                val samples = mutableListOf<Int>()
                repeat(info.count) {
                    val millivolt = input.readInt()
                    val minimum = input.readInt()
                    val offset = input.readInt()
                    val sampleCount = input.readInt()
                    // A sample count of 0 requires the values 65535, 65535 and 300; a count from 1
                    // to 10 requires millivolt below 65535, minimum at most millivolt, and offset
                    // a multiple of 20 up to 180, so offset 40 passes and 50 fails.
                    require(sampleCount in 0..10 && (sampleCount == 0 && minimum == 65535 && millivolt == 65535 && offset == 300 || sampleCount != 0 && millivolt in 0..<65535 && minimum in 0..millivolt && offset in 0..180 && offset % 20 == 0))
                    millivolts += millivolt; offsets += offset; minima += minimum; samples += sampleCount
                }
                // The per-sample counts must add up to the header's valid field.
                require(samples.sum() == info.valid)
                // The six analysis ints are read for every version.
                val persisted = List(6) { input.readInt().takeIf { it != UnknownInt } }
                // Older versions carry no estimated flag.
                val estimated = magic >= MagicEstimated && input.readBoolean()
                KeyRecordCurve(info, millivolts, offsets, minima, samples).let { curve ->
                    curve.copy(
                        analysis = if (magic == Magic) {
                            KeyRecordAnalysis(persisted[0], persisted[1], persisted[2], persisted[3], persisted[4], persisted[5], estimated)
                        } else {
                            analyzeKeyRecord(curve)
                        }
                    )
                }
            }.also {
                // Trailing bytes or a repeated id reject the whole blob.
                require(input.available() == 0 && it.map { curve -> curve.info.id }.distinct().size == count)
            }
        }
    }.getOrDefault(emptyList())

    private const val Magic = 0x4B523404
    private const val MagicEstimated = 0x4B523403
    private const val Magic1 = 0x4B523401
    private const val MaxRecords = 32
    private const val MaxBytes = 60000
    private const val UnknownInt = -1
}
