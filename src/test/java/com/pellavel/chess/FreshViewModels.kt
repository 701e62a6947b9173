package com.pellavel.chess

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric gives every test a new Application, but lifecycle's AndroidViewModelFactory keeps
 * the first one in a static field; clearing it gives each test's view model its own application.
 * Use it as @get:Rule(order = 0), before the compose rule starts the activity.
 */
class FreshViewModels : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}
