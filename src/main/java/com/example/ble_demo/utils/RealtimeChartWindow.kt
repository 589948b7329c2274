/*
 * Thins a time-ordered list for drawing only when the window is longer than 60 seconds. Points are
 * grouped into 120 equal time slices, and each slice keeps its first point, its last point and the
 * extreme points of every value series. Lists of two points or fewer are returned unchanged.
 */
package com.example.ble_demo.utils

/**
 * 实时曲线降采样：窗口超过 60 秒时按时间分为 120 个展示桶，仅用于绘图。
 * 列表按时间升序；每个展示桶内保留首末及各曲线最小/最大点，避免尖峰被抽没。
 */
fun <T : Any> realtimeChartSamples(
    points: List<T>,
    windowSeconds: Int,
    timestamp: (T) -> Long,
    values: (T) -> List<Float>
): List<T> {
    if (windowSeconds <= 60 || points.size <= 2) return points
    val t0 = timestamp(points.first())
    val tLast = timestamp(points.last())
    // The span is at least 1 so the division below never divides by zero. If every point has the
    // same timestamp, they all fall into bucket 0.
    val span = (tLast - t0).coerceAtLeast(1L)
    val bucketCount = 120
    val buckets = LinkedHashMap<Int, MutableList<Int>>()
    for (i in points.indices) {
        val dt = timestamp(points[i]) - t0
        // For example, with a span of 240000 and dt of 120000, the bucket is 120000*120/240000 =
        // 60. The last point (dt = span) gives 120, which is clamped to 119.
        val b = (dt * bucketCount / span).toInt().coerceIn(0, bucketCount - 1)
        buckets.getOrPut(b) { mutableListOf() }.add(i)
    }
    val keep = sortedSetOf<Int>()
    for (indices in buckets.values) {
        keep.add(indices.first())
        keep.add(indices.last())
        // The number of series is read from the first point of the bucket, and the same count is
        // indexed on every point.
        val seqCount = values(points[indices.first()]).size
        for (s in 0 until seqCount) {
            val valid = indices.filter { idx ->
                val v = values(points[idx])[s]
                !v.isInfinite() && !v.isNaN()
            }
            // A series that is entirely NaN or infinite in this bucket adds no extra points.
            if (valid.isEmpty()) continue
            keep.add(valid.minBy { idx -> values(points[idx])[s] })
            keep.add(valid.maxBy { idx -> values(points[idx])[s] })
        }
    }
    // The sorted set removes duplicate indices and puts the result back in time order.
    return keep.map { points[it] }
}
