/*
 * Keeps AppSettings in SharedPreferences and publishes them as a StateFlow; every save writes the
 * preferences and the flow together.
 */
package com.obdavex.im.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(read())
    val state: StateFlow<AppSettings> = _state.asStateFlow()

    @Synchronized
    fun update(transform: (AppSettings) -> AppSettings) {
        val next = transform(_state.value)
        prefs.edit()
            .putString("serverUrl", next.serverUrl)
            .putString("token", next.token)
            .putString("userId", next.userId)
            .putString("username", next.username)
            .putString("displayName", next.displayName)
            .putBoolean("allowCleartext", next.allowCleartext)
            .apply()
        _state.value = next
    }

    /** Ends the session but keeps the server address, username and cleartext choice for the next login. */
    fun clearSession() = update { it.copy(token = "", userId = "", displayName = "") }

    private fun read() = AppSettings(
        serverUrl = prefs.getString("serverUrl", "").orEmpty(),
        token = prefs.getString("token", "").orEmpty(),
        userId = prefs.getString("userId", "").orEmpty(),
        username = prefs.getString("username", "").orEmpty(),
        displayName = prefs.getString("displayName", "").orEmpty(),
        allowCleartext = prefs.getBoolean("allowCleartext", false),
    )
}
