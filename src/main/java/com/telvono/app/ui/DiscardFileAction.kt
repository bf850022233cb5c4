/*
 * Adapts a LinkDraft into a no-argument callback that discards its file.
 */
package com.telvono.app.ui

internal class DiscardFileAction(private val draft: LinkDraft) : () -> Unit {
    override fun invoke() = draft.discardFile()
}
