/*
 * Carries an id, a name and a subscription flag, with data-class equality.
 */
package com.telvono.app.ui

internal data class Removal(
    val id: String,
    val name: String,
    val subscription: Boolean,
)
