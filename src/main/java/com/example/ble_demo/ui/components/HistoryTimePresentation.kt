/*
 * Turns volt history points into display text. One helper picks which point indices get axis
 * labels, and the others format a point's epoch seconds as local date text, falling back to
 * localized placeholders when there is no timestamp.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.model.HistoryTimeState
import com.example.ble_demo.model.VoltHistoryPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Spreads the labels evenly from the first point to the last. E.g. 11 points and 5 labels give 0,
 * 2.5→3, 5, 7.5→8 and 10; the linked set keeps this order and drops repeated indices.
 */
fun historyAxisLabelIndices(pointCount: Int, labelCount: Int = 5): Set<Int> {
  if (pointCount <= 0) return emptySet()
  val requested = labelCount.coerceIn(1, pointCount)
  if (requested == 1) return setOf(0)
  return (0 until requested)
    .map { slot ->
      ((slot.toFloat() * (pointCount - 1)) / (requested - 1)).roundToInt()
    }
    .toCollection(linkedSetOf())
}

fun formatHistoryAxisTime(point: VoltHistoryPoint, language: String): Pair<String, String?> =
  if (point.timestampSec > 0L) {
    // timestampSec is in seconds and Date takes milliseconds, hence the × 1000.
    val ts = Date(point.timestampSec * 1000)
    SimpleDateFormat("MM-dd", Locale.getDefault()).format(ts) to
      SimpleDateFormat("HH:mm", Locale.getDefault()).format(ts)
  } else {
    when (point.timeState) {
      HistoryTimeState.UNSYNCED -> StringResources.getString("historyAxisUnsynced", language) to null
      else -> StringResources.getString("historyAxisUnknown", language) to null
    }
  }

fun formatHistoryTime(point: VoltHistoryPoint, language: String): String =
  if (point.timestampSec > 0L) {
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(point.timestampSec * 1000))
  } else {
    when (point.timeState) {
      HistoryTimeState.UNSYNCED -> StringResources.getString("historyTimeUnsynced", language)
      else -> StringResources.getString("historyTimeUnknown", language)
    }
  }
