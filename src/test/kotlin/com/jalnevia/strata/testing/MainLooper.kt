package com.jalnevia.strata.testing

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (its clock moving on) while the app's background work goes on, until [done];
 * fails after 20 s with what [what] says then.
 */
fun untilOnMain(what: () -> String = { "" }, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "still waiting: " + what() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}
