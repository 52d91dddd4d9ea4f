/*
 * Persists a check-in timer in private SharedPreferences so it survives process restarts. While
 * running it keeps an anchor, the SystemClock.elapsedRealtime() instant at which the count was
 * zero. When paused or stopped it keeps frozen seconds instead, and readers derive seconds from
 * whichever applies. Every public method except reset first calls migrateIfNeeded, and written and
 * read durations are clamped to 0..MAX_DURATION_SEC.
 */
package me.brirenor.app.session

import android.content.Context
import android.os.SystemClock

/** 签到计时状态的持久化存储（SharedPreferences） */
object CheckinActiveSessionStore {
  private const val PREFS = "checkin_active_timer"

  /** 计时上限（秒） */
  const val MAX_DURATION_SEC = 7200
  private const val KEY_RUNNING = "running"
  /** 计时中：与 SystemClock.elapsedRealtime() 差值得到秒数。 */
  private const val KEY_ANCHOR_RT = "anchor_rt"
  /** 暂停或停止：已归一化、已 clamp 的秒数。 */
  private const val KEY_FROZEN_ELAPSED = "frozen_elapsed_sec"
  /** 旧版：仅持久化秒数；首次访问时迁移。 */
  private const val LEGACY_ELAPSED = "elapsed_sec"

  private fun sp(ctx: Context) =
      ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Returns at once when the legacy key is absent, so calling it before every access is cheap. A
   * running legacy value of 90 seconds becomes anchor = now − 90000 ms.
   */
  fun migrateIfNeeded(ctx: Context) {
    val p = sp(ctx)
    if (!p.contains(LEGACY_ELAPSED)) return
    val legacySec = p.getInt(LEGACY_ELAPSED, 0).coerceIn(0, MAX_DURATION_SEC)
    val wasRunning = p.getBoolean(KEY_RUNNING, false)
    val e = p.edit().remove(LEGACY_ELAPSED)
    if (wasRunning) {
      e.putLong(KEY_ANCHOR_RT, SystemClock.elapsedRealtime() - legacySec * 1000L)
      e.putBoolean(KEY_RUNNING, true)
    } else {
      e.putInt(KEY_FROZEN_ELAPSED, legacySec)
      e.putBoolean(KEY_RUNNING, false)
    }
    e.apply()
  }

  fun isRunning(ctx: Context): Boolean {
    migrateIfNeeded(ctx)
    return sp(ctx).getBoolean(KEY_RUNNING, false)
  }

  /**
   * 供 [android.widget.Chronometer] 等使用的 `elapsedRealtime` 基准时刻。
   * 计时进行中时：直接返回锚点（缺失时返回当前时刻）。
   * 已暂停或停止：用冻结秒数反推出基准。
   */
  fun chronometerBaseElapsedRealtime(ctx: Context): Long {
    migrateIfNeeded(ctx)
    val p = sp(ctx)
    // When paused with 30 frozen seconds, the base is now − 30000 ms, so a Chronometer shows 0:30
    // and stays there only if the caller stops it.
    if (!p.getBoolean(KEY_RUNNING, false)) {
      val f = p.getInt(KEY_FROZEN_ELAPSED, 0)
      return SystemClock.elapsedRealtime() - f * 1000L
    }
    val anchor = p.getLong(KEY_ANCHOR_RT, 0L)
    // A running state without an anchor is treated as just started.
    if (anchor == 0L) return SystemClock.elapsedRealtime()
    return anchor
  }

  fun currentDurationSec(ctx: Context): Int {
    migrateIfNeeded(ctx)
    val p = sp(ctx)
    if (!p.getBoolean(KEY_RUNNING, false)) {
      return p.getInt(KEY_FROZEN_ELAPSED, 0).coerceIn(0, MAX_DURATION_SEC)
    }
    val anchor = p.getLong(KEY_ANCHOR_RT, 0L)
    if (anchor == 0L) return 0
    // Integer division truncates, so 4999 ms gives 4. The clamp caps long runs at 7200 and turns
    // an anchor in the future into 0.
    val sec = ((SystemClock.elapsedRealtime() - anchor) / 1000L).toInt()
    return sec.coerceIn(0, MAX_DURATION_SEC)
  }

  fun startFreshSession(ctx: Context) {
    val app = ctx.applicationContext
    migrateIfNeeded(app)
    sp(app)
        .edit()
        .putBoolean(KEY_RUNNING, true)
        .putLong(KEY_ANCHOR_RT, SystemClock.elapsedRealtime())
        .putInt(KEY_FROZEN_ELAPSED, 0)
        .apply()
  }

  fun pauseSession(ctx: Context) {
    migrateIfNeeded(ctx)
    val p = sp(ctx)
    if (!p.getBoolean(KEY_RUNNING, false)) return
    // The duration must be read before the edit, because it depends on the anchor that the edit
    // removes.
    val sec = currentDurationSec(ctx)
    p.edit()
        .putBoolean(KEY_RUNNING, false)
        .putInt(KEY_FROZEN_ELAPSED, sec)
        .remove(KEY_ANCHOR_RT)
        .apply()
  }

  fun resumeSession(ctx: Context, frozenDurationSec: Int) {
    migrateIfNeeded(ctx)
    val sec = frozenDurationSec.coerceIn(0, MAX_DURATION_SEC)
    sp(ctx)
        .edit()
        .putBoolean(KEY_RUNNING, true)
        .putLong(KEY_ANCHOR_RT, SystemClock.elapsedRealtime() - sec * 1000L)
        .putInt(KEY_FROZEN_ELAPSED, 0)
        .apply()
  }

  fun setStoppedWithDuration(ctx: Context, totalSeconds: Int) {
    migrateIfNeeded(ctx)
    val sec = totalSeconds.coerceIn(0, MAX_DURATION_SEC)
    sp(ctx)
        .edit()
        .putBoolean(KEY_RUNNING, false)
        .putInt(KEY_FROZEN_ELAPSED, sec)
        .remove(KEY_ANCHOR_RT)
        .apply()
  }

  /**
   * Clears every key, including the legacy one, without migrating, so afterwards isRunning is
   * false and the duration is 0.
   */
  fun reset(ctx: Context) {
    val app = ctx.applicationContext
    sp(app).edit().clear().apply()
  }
}
