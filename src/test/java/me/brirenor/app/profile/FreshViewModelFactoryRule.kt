package me.brirenor.app.profile

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Lifecycle keeps one process-wide AndroidViewModelFactory holding the first Application it saw,
 * so under Robolectric a later test's MainViewModel would get an earlier test's Application (and
 * open that test's database). Dropping it before the activity starts gives the test its own.
 */
class FreshViewModelFactoryRule : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}
