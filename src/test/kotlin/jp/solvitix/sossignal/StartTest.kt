/*
 * Launches MainActivity under Robolectric and clicks each tab label in turn, checking that a text
 * from that tab's screen exists afterwards.
 */
package jp.solvitix.sossignal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 makes FreshApp the outer rule, so it wraps the compose rule that launches
     * MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The first and last checks look for the same text, so the final click proves the start screen
     * is reachable again.
     */
    @Test fun fourTabsEachOpenTheirScreen() {
        rule.onNodeWithText("防犯ブザーを鳴らす").assertExists()
        rule.onNodeWithText("ボタン").performClick()
        rule.onNodeWithText("急病").assertExists()
        rule.onNodeWithText("ボタンを追加").assertExists()
        rule.onNodeWithText("連絡先").performClick()
        rule.onNodeWithText("連絡先を追加").assertExists()
        rule.onNodeWithText("設定").performClick()
        rule.onNodeWithText("送信者名").assertExists()
        rule.onNodeWithText("緊急送信").performClick()
        rule.onNodeWithText("防犯ブザーを鳴らす").assertExists()
    }
}
