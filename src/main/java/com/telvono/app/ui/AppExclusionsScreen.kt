/*
 * Lists the device's launcher apps and lets the user mark each one as excluded, using a search box
 * to filter the list. The app list is loaded once on the IO dispatcher into local state. Each
 * row's checked state is read from state.excludedApps, and toggling a row or pressing clear goes
 * through vm. When the screen is short or the font is large, the search header and clear button
 * scroll with the list instead of staying fixed above and below it.
 */
package com.telvono.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.ui.components.Mark
import com.telvono.app.ui.components.MainAction
import com.telvono.app.ui.components.SettingSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppExclusionsScreen(vm: MainViewModel, state: MainViewModel.UiState) {
    val context = LocalContext.current
    // Null means the list is still loading, and the when below relies on that. An empty list means
    // loading finished and found nothing. Unlike search, this is not saveable, so the list reloads
    // when the screen is recreated.
    var apps by remember { mutableStateOf<List<LauncherApp>?>(null) }
    var search by rememberSaveable { mutableStateOf("") }

    // The key is the application context, so the load runs once while the screen stays in
    // composition. The package manager query and label loading run off the main thread.
    LaunchedEffect(context.applicationContext) {
        apps = withContext(Dispatchers.IO) { loadLauncherApps(context.applicationContext) }
    }

    val loaded = apps.orEmpty()
    // The filter runs again only when the loaded list or the search text changes. For example,
    // "mail" matches an app whose label or package name contains "mail" in any case. Blank text
    // keeps every app.
    val matches = remember(loaded, search) {
        loaded.filter { app ->
            search.isBlank() ||
                app.label.contains(search, ignoreCase = true) ||
                app.packageName.contains(search, ignoreCase = true)
        }
    }
    val colors = MaterialTheme.colorScheme
    val dimensions = LocalConfiguration.current
    val density = LocalDensity.current
    // For example, a 520dp screen height gives true, 700dp at font scale 1.5 gives true, and 700dp
    // at font scale 1.0 gives false.
    val compactHeight = dimensions.screenHeightDp < 560 || density.fontScale > 1.3f

    // The header is a lambda so the same content can be placed either above the list or as the
    // first list item.
    val searchHeader = @Composable {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(
                stringResource(R.string.reference_split_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurface,
                modifier = Modifier.padding(horizontal = 2.dp)
            )
            ReferenceSearchField(
                value = search,
                onValueChange = { search = it },
                placeholder = stringResource(R.string.split_search)
            )
            ReferenceSectionLabel(stringResource(R.string.split_count, state.excludedApps.size))
        }
    }

    // The button is enabled only while at least one app is excluded.
    val clearButton = @Composable {
        MainAction(
            label = stringResource(R.string.split_clear),
            mark = Mark.Retry,
            enabled = state.excludedApps.isNotEmpty(),
            false,
            onClick = vm::clearExcludedApps
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(top = 16.dp, bottom = 12.dp)
    ) {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            if (!compactHeight) searchHeader()

            // weight(1f) gives the list whatever height the fixed header and button leave free.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(top = if (compactHeight) 0.dp else 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (compactHeight) item { searchHeader() }

                when {
                    // This shows only before the first load has finished.
                    apps == null -> item {
                        LoadingState(
                            title = stringResource(R.string.split_loading),
                            description = stringResource(R.string.split_loading_detail),
                        )
                    }
                    // This covers both a search with no matches and an empty loaded list,
                    // including one returned after the query failed.
                    matches.isEmpty() -> item {
                        EmptyState(stringResource(R.string.split_no_results))
                    }
                    else -> items(matches, key = { it.packageName }) { app ->
                        val isChecked = app.packageName in state.excludedApps
                        ReferencePanel(contentPadding = PaddingValues(0.dp), selected = isChecked) {
                            // The whole row is the toggle target and has the Switch role.
                            // SettingSwitch receives only checked here, so taps reach vm through
                            // this row.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .toggleable(
                                        value = isChecked,
                                        role = Role.Switch,
                                        onValueChange = { vm.setAppExcluded(app.packageName, it) }
                                    )
                                    .heightIn(min = 66.dp)
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) lets the two texts shrink and ellipsize so the switch
                                // stays in view.
                                Column(Modifier.weight(1f)) {
                                    Text(app.label, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 2)
                                    Spacer(Modifier.height(2.dp))
                                    Text(
                                        app.packageName,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = colors.onSurfaceVariant,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2
                                    )
                                }
                                Spacer(Modifier.width(12.dp))
                                SettingSwitch(checked = isChecked)
                            }
                        }
                    }
                }
                if (compactHeight) item { clearButton() }
            }
            if (!compactHeight) clearButton()
        }
    }
}

/**
 * Asks the package manager for activities matching MAIN with the LAUNCHER category. It keeps one
 * entry per package, using the label of the first activity found, and sorts the list
 * case-insensitively by label.
 */
private fun loadLauncherApps(context: Context): List<LauncherApp> = try {
    val queryIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    context.packageManager.queryIntentActivities(queryIntent, 0)
        .mapNotNull { info ->
            val pkg = info.activityInfo?.packageName
            // Entries without a package name are dropped. The app's own package is also dropped,
            // so it never appears in the list.
            if (pkg == null || pkg == context.packageName) null
            else LauncherApp(pkg, info.loadLabel(context.packageManager).toString())
        }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase() }
} catch (e: RuntimeException) {
    // A RuntimeException from the query or from label loading gives an empty list, which the
    // screen shows as no results rather than as loading.
    emptyList()
}
