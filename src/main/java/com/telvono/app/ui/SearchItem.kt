/*
 * Connects a shared text state to the reference search field inside a lazy list item. Each edit
 * writes the new text back into search, which recomposes this item with the updated query. The
 * FocusRequester lets the caller move focus to the field.
 */
package com.telvono.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource

import com.telvono.app.R

@Composable
internal fun LazyItemScope.SearchItem(
    search: MutableState<String>,
    searchFocus: FocusRequester
) {
    val query = search.value
    ReferenceSearchField(
        query,
        { search.value = it },
        stringResource(R.string.search_servers),
        Modifier.focusRequester(searchFocus)
    )
}
