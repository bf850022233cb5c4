/*
 * Implements the two-argument callback by delegating straight to the editor's edit function
 * reference.
 */
package com.telvono.app.ui

import com.telvono.app.core.storage.StoredSubscription

internal class OpenSubscriptionAction(
    private val editor: SubscriptionLinkEditor
) : (StoredSubscription, String) -> Unit by editor::edit
