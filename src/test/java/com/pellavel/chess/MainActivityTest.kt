package com.pellavel.chess

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.i18n.Strings
import java.time.Duration
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity for each test and taps through it as a user would. */
abstract class MainActivityTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModels()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    protected val strings = Strings.system()
    protected val viewModel get() = ViewModelProvider(rule.activity)[ChessViewModel::class.java]

    protected open fun tap(tag: String) {
        rule.onNodeWithTag(tag).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Runs the main looper, where the app's transport callbacks and delayed work land, until [done]
     * holds (20 s at most).
     */
    protected fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "Condition still not satisfied after 20 s" }
            Thread.sleep(20)
        }
    }

    protected fun move(uci: String) {
        tap("square_${uci.take(2)}")
        tap("square_${uci.substring(2, 4)}")
    }
}
