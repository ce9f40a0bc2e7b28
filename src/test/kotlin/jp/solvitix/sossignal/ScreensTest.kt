/*
 * Compose UI tests for the contacts, buttons and settings screens on MainActivity. Each change is
 * made through on-screen labels and then read back from a new Repository, so the tests check what
 * was saved, not only what is shown. The view model is used only for setup shortcuts, such as
 * linking a contact to a button.
 */
package jp.solvitix.sossignal

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import jp.solvitix.sossignal.data.AppSettings
import jp.solvitix.sossignal.data.ButtonColors
import jp.solvitix.sossignal.data.Contact
import jp.solvitix.sossignal.data.Repository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[SosViewModel::class.java]
    /**
     * A new Repository on each access, so every read comes from stored data.
     */
    private val saved get() = Repository(Host.app)

    private fun field(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * The settings screen scrolls, so the field is scrolled into view before its text is replaced.
     */
    private fun setting(label: String, text: String) =
        rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun addContact(name: String, phone: String, email: String) {
        rule.onNodeWithText("連絡先を追加").performClick()
        field("名前", name); field("電話番号（SMS）", phone); field("メールアドレス", email)
        rule.onNodeWithText("保存").performClick()
    }

    /**
     * Picks the index-th clickable node next to the given text. Here 0 opens a contact for editing
     * and 1 deletes it.
     */
    private fun rowButton(text: String, index: Int) =
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(text)))[index]

    @Test fun contactsAddEditDelete() {
        rule.onNodeWithText("連絡先").performClick()
        addContact("花子", "090-1111-2222", "")
        addContact("太郎", "", "taro@example.com")
        rowButton("花子", 0).performClick()
        field("電話番号（SMS）", "070-5555-6666")
        rule.onNodeWithText("保存").performClick()
        val taro = vm.contacts.single { it.name == "太郎" }
        // Links 太郎 to the first button, so deleting him must also remove his id from that button.
        vm.upsertButton(vm.buttons[0].copy(contactIds = listOf(taro.id)))
        rowButton("太郎", 1).performClick()
        rule.onNodeWithText("OK").performClick()

        val hanako = saved.loadContacts().single()
        assertEquals(listOf("花子", "070-5555-6666", ""), listOf(hanako.name, hanako.phone, hanako.email))
        rule.onNodeWithText("SMS：070-5555-6666").assertExists()
        rule.onNodeWithText("太郎").assertDoesNotExist()
        assertEquals(emptyList<String>(), saved.loadButtons()[0].contactIds)
    }

    @Test fun buttonsAddEditMoveDelete() {
        vm.upsertContact(Contact(id = "c1", name = "花子", phone = "0901112222", email = ""))
        rule.onNodeWithText("ボタン").performClick()
        listOf("急病", "事故・ケガ").forEach { rule.onNodeWithText(it).assertExists() }
        // Five default buttons exist, and the first one's "move up" control is disabled.
        assertEquals(listOf("急病", "事故・ケガ", "災害・閉じ込め", "身の危険", "道に迷った"), saved.loadButtons().map { it.label })
        rule.onAllNodesWithContentDescription("上へ")[0].assertIsNotEnabled()

        rule.onNodeWithText("ボタンを追加").performClick()
        field("ボタン名", "火事"); field("メッセージ", "火事です")
        rule.onNodeWithContentDescription("色3").performClick()
        // The only toggle in the editor is for contact c1, so the new button is linked to 花子.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("保存").performClick()
        var b = saved.loadButtons().last()
        // "色3" is the third palette entry, index 2.
        assertEquals(listOf("火事", "火事です", ButtonColors.palette[2], listOf("c1")), listOf(b.label, b.message, b.colorArgb, b.contactIds))

        // The list scrolls, and the new sixth button starts off screen.
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasText("火事"))
        rule.onNode(hasContentDescription("編集") and hasAnySibling(hasText("火事"))).performClick()
        field("ボタン名", "火災")
        rule.onNodeWithText("保存").performClick()
        list.performScrollToNode(hasText("火災"))
        rule.onNode(hasText("送信先：花子") and hasAnySibling(hasText("火災"))).assertExists()
        rule.onNode(hasContentDescription("上へ") and hasAnySibling(hasText("火災"))).performClick()
        // Moving 火災 up takes it from index 5 to index 4.
        b = saved.loadButtons()[4]
        assertEquals("火災", b.label)
        rule.onNode(hasContentDescription("削除") and hasAnySibling(hasText("火災"))).performClick()
        rule.onNodeWithText("OK").performClick()
        // Deleting it brings the list back to the five defaults.
        assertEquals(5, saved.loadButtons().size)
        assertTrue(saved.loadButtons().none { it.label == "火災" })
    }

    @Test fun settingsAreSavedAndTestSendIsMarked() {
        rule.onNodeWithText("設定").performClick()
        setting("送信者名", "山田")
        // Finds the countdown slider by value 3 in 0..10 with 9 steps, i.e. eleven whole-number
        // stops, and sets it to 5.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(3f, 0f..10f, 9)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        rule.onNodeWithText("送信までのカウントダウン：5秒").assertExists()
        rule.onNode(isToggleable() and hasText("周囲の写真を撮って送る")).performClick()
        rule.onNode(isToggleable() and hasText("前面カメラでも撮る")).performClick()
        setting("送信元メールアドレス", "sos@example.com")
        setting("パスワード（アプリパスワード）", "secret")
        setting("SMTPサーバー", "mail.example.com")
        setting("ポート", "2525")

        // Recreating the activity rebuilds the screen from stored settings, which proves the
        // values were saved.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("山田").assertExists()
        // Only the changed fields are listed, so every other setting must still hold its default.
        assertEquals(
            AppSettings(
                senderName = "山田", countdownSec = 5, takePhoto = false, useFrontCamera = true,
                smtpUser = "sos@example.com", smtpPassword = "secret", smtpHost = "mail.example.com", smtpPort = 2525,
            ),
            saved.loadSettings(),
        )

        rule.onNodeWithText("「急病」をテスト送信").performScrollTo().performClick()
        rule.onNodeWithText("テスト送信").assertExists()
        // A test send is shown as "テスト送信" and flagged in sendState; "cancel" then stops it during
        // the countdown.
        assertTrue(vm.sendState.value!!.test)
        rule.onNodeWithText("cancel").performClick()
    }
}
