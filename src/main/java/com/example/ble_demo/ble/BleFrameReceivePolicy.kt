package com.example.ble_demo.ble

object BleFrameReceivePolicy {
    /**
     * Buffered partial frame data older than this is discarded.
     */
    const val PARTIAL_FRAME_TIMEOUT_MS = 2_000L

    fun shouldDiscardBufferedFrame(
        buffered: Boolean,
        lastDataTimeMs: Long,
        currentTimeMs: Long
    ): Boolean {
        // The check is strict: with last data at 1000 and now at 3000, the buffer is kept, and at
        // 3001 it is dropped. It is never dropped when nothing is buffered. A negative gap, from
        // the clock moving back, also keeps it.
        return buffered && currentTimeMs - lastDataTimeMs > PARTIAL_FRAME_TIMEOUT_MS
    }
}
