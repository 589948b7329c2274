/*
 * Assembles one snapshot's history from pages accepted strictly in order. Identical re-sent pages
 * are ignored, while gaps, conflicts or header changes throw. completedPoints returns the
 * flattened list only once every page and point has arrived. nextCommand builds the query for the
 * next missing page, which needs at least one accepted page. reset starts a new transfer.
 */
package com.example.ble_demo.ble

import com.example.ble_demo.model.VoltHistoryPoint

class VoltHistoryTransfer {
    private val received = mutableListOf<VoltHistoryPage>()
    val receivedCount get() = received.sumOf { it.points.size }
    fun reset() = received.clear()
    fun accept(page: VoltHistoryPage): Boolean {
        // Data-class equality detects an exact duplicate; it returns false so the caller can tell
        // nothing was added.
        if (page.page < received.size) {
            require(received[page.page] == page) { "conflicting history duplicate" }
            return false
        }
        require(page.page == received.size) { "missing history page" }
        received.firstOrNull()?.let { first ->
            require(
                first.count == page.count && first.pages == page.pages &&
                    first.format == page.format && first.snapshot == page.snapshot
            ) { "history snapshot changed" }
        }
        // Sequences must also keep increasing across page boundaries.
        received.lastOrNull()?.points?.lastOrNull()?.let { last ->
            page.points.firstOrNull()?.let { require(last.sequence < it.sequence) }
        }
        received += page
        return true
    }
    fun completedPoints(): List<VoltHistoryPoint>? {
        val first = received.firstOrNull() ?: return null
        // For example, CNT=10 needs all 3 pages and exactly 10 points before any list is returned.
        return if (received.size == first.pages && receivedCount == first.count) {
            received.flatMap { it.points }
        } else {
            null
        }
    }
    fun nextCommand(): String {
        // first() throws when nothing has been accepted yet.
        val first = received.first()
        return "\$QUERY,VOLT48H,${received.size},FMT=3,SID=${first.snapshot}"
    }
}
