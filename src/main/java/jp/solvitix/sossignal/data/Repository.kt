/*
 * Persists contacts, emergency buttons and settings in one private SharedPreferences file:
 * contacts and buttons each as a JSON array string under one key, and settings as one key per
 * field. Each save replaces the whole stored list or settings set and is written with apply(), so
 * the disk write happens in the background while later loads in the same process see the new
 * values at once. Loads never throw: unreadable contact data yields an empty list, unreadable or
 * absent button data yields the five default buttons, and each absent setting falls back to its
 * default.
 */
package jp.solvitix.sossignal.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 連絡先・緊急ボタン・設定の永続化（SharedPreferences に JSON 保存）。
 * すべてローカル端末内だけに保存する。
 */
class Repository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("sos_data", Context.MODE_PRIVATE)

    // ---------- 連絡先 ----------
    fun loadContacts(): List<Contact> {
        val raw = prefs.getString(KEY_CONTACTS, null) ?: return emptyList()
        // Any parse failure, such as malformed JSON or an entry without "id", drops the whole list
        // rather than returning the entries read so far.
        return runCatching {
            val arr = JSONArray(raw)
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // Only id is required; optString turns a missing name, phone or email into an
                // empty string.
                Contact(
                    id = o.getString("id"),
                    name = o.optString("name"),
                    phone = o.optString("phone"),
                    email = o.optString("email"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun saveContacts(list: List<Contact>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("phone", it.phone)
                    .put("email", it.email)
            )
        }
        prefs.edit().putString(KEY_CONTACTS, arr.toString()).apply()
    }

    // ---------- 緊急ボタン ----------
    fun loadButtons(): List<SosButton> {
        // Defaults appear only when the key was never written; saving an empty list stores "[]",
        // which loads back as an empty list.
        val raw = prefs.getString(KEY_BUTTONS, null) ?: return defaultButtons()
        // Unlike contacts, a parse failure here falls back to the default buttons, not an empty
        // list.
        return runCatching {
            val arr = JSONArray(raw)
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // A missing contactIds array gives a button with no assigned contacts; a missing
                // color takes the first palette entry.
                val ids = o.optJSONArray("contactIds")
                SosButton(
                    id = o.getString("id"),
                    label = o.optString("label"),
                    message = o.optString("message"),
                    colorArgb = o.optLong("color", ButtonColors.palette[0]),
                    contactIds = if (ids == null) emptyList()
                    else List(ids.length()) { j -> ids.getString(j) },
                )
            }
        }.getOrElse { defaultButtons() }
    }

    fun saveButtons(list: List<SosButton>) {
        val arr = JSONArray()
        list.forEach { b ->
            arr.put(
                JSONObject()
                    .put("id", b.id)
                    .put("label", b.label)
                    .put("message", b.message)
                    .put("color", b.colorArgb)
                    .put("contactIds", JSONArray(b.contactIds))
            )
        }
        prefs.edit().putString(KEY_BUTTONS, arr.toString()).apply()
    }

    // ---------- 設定 ----------
    fun loadSettings(): AppSettings {
        // Uses the new fallLevel key if present; otherwise maps the old three-step fallSensitivity
        // value, 0 to 6, 2 to 9, and 1 or absent to 7. The result is then clamped to 1..10, so a
        // stored 12 loads as 10.
        val rawFallLevel =
            if (prefs.contains("fallLevel")) prefs.getInt("fallLevel", AppSettings.DEFAULT_FALL_LEVEL)
            else when (prefs.getInt("fallSensitivity", 1)) { // 旧3段階設定からの移行
                0 -> 6
                2 -> 9
                else -> AppSettings.DEFAULT_FALL_LEVEL
            }
        // fallMessage falls back to the default only when the key is absent; a saved empty string
        // stays empty.
        return AppSettings(
            senderName = prefs.getString("senderName", "") ?: "",
            countdownSec = prefs.getInt("countdownSec", 3),
            takePhoto = prefs.getBoolean("takePhoto", true),
            useFrontCamera = prefs.getBoolean("useFrontCamera", false),
            smtpUser = prefs.getString("smtpUser", "") ?: "",
            smtpPassword = prefs.getString("smtpPassword", "") ?: "",
            smtpHost = prefs.getString("smtpHost", "smtp.gmail.com") ?: "smtp.gmail.com",
            smtpPort = prefs.getInt("smtpPort", 587),
            fallEnabled = prefs.getBoolean("fallEnabled", false),
            fallCountdownSec = prefs.getInt("fallCountdownSec", 60),
            fallLevel = rawFallLevel.coerceIn(AppSettings.FALL_LEVEL_MIN, AppSettings.FALL_LEVEL_MAX),
            fallMessage = prefs.getString("fallMessage", null) ?: AppSettings.DEFAULT_FALL_MESSAGE,
        )
    }

    /**
     * Always writes fallLevel, so after the first save loadSettings no longer reads the old
     * fallSensitivity key.
     */
    fun saveSettings(s: AppSettings) {
        prefs.edit()
            .putString("senderName", s.senderName)
            .putInt("countdownSec", s.countdownSec)
            .putBoolean("takePhoto", s.takePhoto)
            .putBoolean("useFrontCamera", s.useFrontCamera)
            .putString("smtpUser", s.smtpUser)
            .putString("smtpPassword", s.smtpPassword)
            .putString("smtpHost", s.smtpHost)
            .putInt("smtpPort", s.smtpPort)
            .putBoolean("fallEnabled", s.fallEnabled)
            .putInt("fallCountdownSec", s.fallCountdownSec)
            .putInt("fallLevel", s.fallLevel)
            .putString("fallMessage", s.fallMessage)
            .apply()
    }

    // ---------- 既定の防災コール（5ボタン。連絡先は未割当） ----------
    private fun defaultButtons(): List<SosButton> = listOf(
        SosButton(
            label = "急病",
            message = "急に体調が悪くなり動けません。救急車の手配か、すぐに来てください。",
            colorArgb = 0xFFD32F2F
        ),
        SosButton(
            label = "事故・ケガ",
            message = "事故に遭いケガをしています。助けが必要です。",
            colorArgb = 0xFFF57C00
        ),
        SosButton(
            label = "災害・閉じ込め",
            message = "災害に巻き込まれ、身動きが取れません。救助を要請してください。",
            colorArgb = 0xFF6A1B9A
        ),
        SosButton(
            label = "身の危険",
            message = "身の危険を感じています。警察への通報をお願いします。こちらからの返信や電話はできないかもしれません。",
            colorArgb = 0xFF263238
        ),
        SosButton(
            label = "道に迷った",
            message = "道に迷って現在地が分かりません。迎えに来てください。",
            colorArgb = 0xFF1565C0
        ),
    )

    companion object {
        private const val KEY_CONTACTS = "contacts"
        private const val KEY_BUTTONS = "buttons"
    }
}
