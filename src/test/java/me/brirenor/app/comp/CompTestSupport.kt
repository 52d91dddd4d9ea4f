package me.brirenor.app.comp

import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadows.ShadowLooper

/** Polls [done] while running the main looper, for work the receivers do on Dispatchers.IO. */
internal fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    ShadowLooper.idleMainLooper()
}

/**
 * The lifecycle library keeps the first Application in a static view-model factory, so without
 * this a later test's MainViewModel would work on an earlier test's Application.
 */
internal fun dropStaticViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
