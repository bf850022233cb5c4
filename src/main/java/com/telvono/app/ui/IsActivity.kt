/*
 * A predicate object that returns true only when the value is an Activity.
 */
package com.telvono.app.ui

import android.app.Activity

private object IsActivity : (Any?) -> Boolean {
    override fun invoke(value: Any?) = value is Activity
}
