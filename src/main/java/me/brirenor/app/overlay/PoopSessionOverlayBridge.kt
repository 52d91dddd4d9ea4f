package me.brirenor.app.overlay

/**
 * 传递会话计时秒数的回调桥。
 */
object PoopSessionOverlayBridge {
    @Volatile
    var onDurationTick: ((Int) -> Unit)? = null

    /**
     * 最近一次报告的计时秒数。
     */
    @Volatile
    var lastNotifiedDurationSeconds: Int = 0

    fun notifyDuration(seconds: Int) {
        // The value is recorded even when no callback is registered.
        lastNotifiedDurationSeconds = seconds
        onDurationTick?.invoke(seconds)
    }
}
