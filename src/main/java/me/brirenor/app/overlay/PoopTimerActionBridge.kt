package me.brirenor.app.overlay

/**
 * 衔接通知内「暂停/继续」按钮的广播与计时暂停逻辑。
 */
object PoopTimerActionBridge {
    /**
     * Null when no handler is registered; the receiver then opens MainActivity instead.
     */
    var toggleTimerFromNotification: (() -> Unit)? = null
}
