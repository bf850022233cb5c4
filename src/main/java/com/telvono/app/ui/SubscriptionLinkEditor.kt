/*
 * Keeps Compose-observable state for editing one stored subscription's link. edit loads a
 * subscription and resets the flags, and close clears everything back to empty. Only edit and
 * close can set original and name.
 */
package com.telvono.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.telvono.app.core.storage.StoredSubscription

internal class SubscriptionLinkEditor : ViewModel() {
    var original by mutableStateOf<StoredSubscription?>(null)
        private set
    var name by mutableStateOf("")
        private set
    var value by mutableStateOf("")
    var editing by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var errorId by mutableStateOf<Int?>(null)

    fun edit(source: StoredSubscription, displayName: String) {
        original = source
        name = displayName
        value = source.url
        // Flags and the error are reset so nothing from an earlier subscription carries over.
        editing = false
        saving = false
        errorId = null
    }

    fun close() {
        original = null
        name = ""
        value = ""
        editing = false
        saving = false
        errorId = null
    }
}
