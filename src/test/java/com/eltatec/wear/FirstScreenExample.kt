/*
 * Launches WearMainActivity under Robolectric through the Compose rule and prints its semantics
 * tree to standard output, asserting nothing, so the first screen can be read as text.
 */
package com.eltatec.wear

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Not a test: starts the app under Robolectric and prints its first screen (see README). */
@RunWith(RobolectricTestRunner::class)
class FirstScreenExample {
    @get:Rule val rule = createAndroidComposeRule<WearMainActivity>()

    @Test fun printFirstScreen() = println(rule.onRoot().printToString())
}
