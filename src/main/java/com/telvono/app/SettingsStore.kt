/*
 * Keeps app settings in a private SharedPreferences file, one property per setting, where reads go
 * straight to prefs and writes go through asynchronous apply(). Three id settings were once stored
 * under legacy URI keys. The init block converts any legacy value into a profile id with
 * RoutePlan.profileId, keeps an id that is already stored, and deletes the legacy key. The id
 * setters and saveRouteSelection also remove their legacy keys, so clearing an id to null cannot
 * let the next construction migrate a stale legacy value back in.
 */
package com.telvono.app

import android.content.Context
import android.content.SharedPreferences
import com.telvono.app.vpn.RoutePlan

class SettingsStore(context: Context) {

    var pinnedServerId: String?
        get() = prefs.getString(KEY_PINNED_SERVER_ID, null)
        set(value) = putId(LEGACY_PINNED_SERVER_URI, KEY_PINNED_SERVER_ID, value)

    var pinnedSubscriptionId: String?
        get() = prefs.getString(KEY_PINNED_SUBSCRIPTION_ID, null)
        set(value) = putId(LEGACY_PINNED_SUBSCRIPTION_URL, KEY_PINNED_SUBSCRIPTION_ID, value)

    /**
     * Writes both pins in one edit so they change together, and a null argument removes that key,
     * as putString with null does.
     */
    internal fun saveRouteSelection(serverId: String?, subscriptionId: String?) {
        prefs.edit()
            .putString(KEY_PINNED_SERVER_ID, serverId)
            .putString(KEY_PINNED_SUBSCRIPTION_ID, subscriptionId)
            .remove(LEGACY_PINNED_SERVER_URI)
            .remove(LEGACY_PINNED_SUBSCRIPTION_URL)
            .apply()
    }

    var lastServerId: String?
        get() = prefs.getString(KEY_LAST_SERVER_ID, null)
        set(value) = putId(LEGACY_LAST_SERVER_URI, KEY_LAST_SERVER_ID, value)

    var autoConnect: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CONNECT, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_CONNECT, value).apply()

    /**
     * An unset value means enabled: this flag and bypassRussianServices default to true, while the
     * other flags default to false.
     */
    var autoUpdateSubscriptions: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATE, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_UPDATE, value).apply()

    var bypassRussianServices: Boolean
        get() = prefs.getBoolean(KEY_BYPASS_RU, true)
        set(value) = prefs.edit().putBoolean(KEY_BYPASS_RU, value).apply()

    var networkDiagnosticsChoiceMade: Boolean
        get() = prefs.getBoolean(KEY_NETWORK_DIAGNOSTICS_CHOICE_MADE, false)
        set(value) = prefs.edit().putBoolean(KEY_NETWORK_DIAGNOSTICS_CHOICE_MADE, value).apply()

    var networkDiagnosticsConsent: Boolean
        get() = prefs.getBoolean(KEY_NETWORK_DIAGNOSTICS_CONSENT, false)
        set(value) = prefs.edit().putBoolean(KEY_NETWORK_DIAGNOSTICS_CONSENT, value).apply()

    /**
     * The returned set is copied because SharedPreferences forbids modifying the instance it hands
     * out, and a missing key reads as an empty set.
     */
    var vpnExcludedApps: Set<String>
        get() = prefs.getStringSet(KEY_EXCLUDED_APPS, emptySet())?.toSet() ?: emptySet()
        set(value) { prefs.edit().putStringSet(KEY_EXCLUDED_APPS, value).apply() }

    companion object {
        private const val KEY_PINNED_SERVER_ID = "pinned_server_id"
        private const val KEY_PINNED_SUBSCRIPTION_ID = "pinned_subscription_id"
        private const val KEY_LAST_SERVER_ID = "last_server_id"
        private const val LEGACY_PINNED_SERVER_URI = "pinned_server_uri"
        private const val LEGACY_PINNED_SUBSCRIPTION_URL = "pinned_subscription_url"
        private const val LEGACY_LAST_SERVER_URI = "last_server_uri"
        private const val KEY_AUTO_CONNECT = "auto_connect"
        private const val KEY_AUTO_UPDATE = "auto_update_subs"
        private const val KEY_BYPASS_RU = "bypass_russian_services"
        private const val KEY_NETWORK_DIAGNOSTICS_CHOICE_MADE = "network_diagnostics_choice_made"
        private const val KEY_NETWORK_DIAGNOSTICS_CONSENT = "network_diagnostics_consent"
        private const val KEY_EXCLUDED_APPS = "excluded_apps"

        /**
         * Each pair maps a legacy URI key to the id key that receives its converted value during
         * migration.
         */
        private val legacyIdKeys = listOf(
            LEGACY_PINNED_SERVER_URI to KEY_PINNED_SERVER_ID,
            LEGACY_PINNED_SUBSCRIPTION_URL to KEY_PINNED_SUBSCRIPTION_ID,
            LEGACY_LAST_SERVER_URI to KEY_LAST_SERVER_ID,
        )
    }

    /**
     * Declared above the init block, which reads it during construction: initializers run in
     * textual order, so moving this line below init would leave it unset there.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("telvono_settings", Context.MODE_PRIVATE)

    init {
        // Migrates legacy URI-keyed entries to profile ids.
        val editor = prefs.edit()
        legacyIdKeys.forEach { (legacyKey, idKey) ->
            val legacyValue = prefs.getString(legacyKey, null)
            if (legacyValue != null) {
                // A stored id wins over the legacy value, so when both exist only the legacy key
                // is removed.
                if (!prefs.contains(idKey)) editor.putString(idKey, RoutePlan.profileId(legacyValue))
                editor.remove(legacyKey)
            }
        }
        // All migration edits land in one apply, and when no legacy keys exist the editor is empty
        // and nothing changes.
        editor.apply()
    }

    /**
     * Writing the id and dropping its legacy key in one edit keeps the two from coexisting, and a
     * null value removes the id key.
     */
    private fun putId(legacyKey: String, idKey: String, value: String?) {
        prefs.edit().putString(idKey, value).remove(legacyKey).apply()
    }
}
