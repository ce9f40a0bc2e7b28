/*
 * Four step keys with titles; SendState's default map holds one Step per key.
 */
package jp.solvitix.sossignal

enum class StepKey(val title: String) {
    LOCATION("位置情報の取得"),
    SMS("SMS送信（メッセージ＋位置）"),
    PHOTO("周囲の写真撮影"),
    MAIL("メール送信（写真付き）")
}
