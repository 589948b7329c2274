/*
 * Holds at most one completion while a GATT write runs. Later responses during the same write are
 * dropped, not queued.
 */
package com.example.ble_demo.ble

/**
 * GATT 写入期间延后最终命令响应的单槽完成门：最多延后一个完成，
 * 由 onWriteCompleted 取出，或通过 clear 丢弃。
 */
class BleCommandCompletionGate<T : Any> {
    private var deferredCompletion: T? = null

    /**
     * Without a write in progress, the completion passes straight through. Otherwise the first one
     * is kept and null is returned.
     */
    fun onResponse(writeInProgress: Boolean, completion: T): T? {
        if (!writeInProgress) return completion
        if (deferredCompletion == null) deferredCompletion = completion
        return null
    }

    /**
     * Returns the deferred completion, or null, and empties the slot so it is delivered only once.
     */
    fun onWriteCompleted(): T? = deferredCompletion.also { deferredCompletion = null }

    fun clear() {
        deferredCompletion = null
    }

    fun hasDeferredCompletion(): Boolean = deferredCompletion != null
}
