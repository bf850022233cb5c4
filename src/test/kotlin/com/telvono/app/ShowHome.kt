package com.telvono.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): hosts MainActivity under Robolectric, as a device would, and
 * prints the texts of the screen's semantics tree. Not part of the suite (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
class ShowHome {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        rule.waitForIdle()
        fun print(node: SemanticsNode, depth: Int) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if (texts.isNotEmpty()) println("  ".repeat(depth) + texts.joinToString(" | "))
            node.children.forEach { print(it, if (texts.isEmpty()) depth else depth + 1) }
        }
        print(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
    }
}
