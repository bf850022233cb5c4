/*
 * Renders two settings rows in a column, a language row and a notifications row, separated by an
 * inset divider. The language row shows the label found for the current language code, and tapping
 * it sets languagePicker to true. Tapping the notifications row builds a notification-settings
 * intent for this app's package and hands it, with model, to openAndroidSettings. Both click
 * callbacks are cached in the composer and rebuilt only when what they capture changes.
 */
package com.telvono.app.ui;

import android.content.Context;
import android.content.Intent;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.unit.Dp;

import com.telvono.app.MainViewModel;
import com.telvono.app.R;
import com.telvono.app.ui.components.Mark;

import java.util.List;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

final class SettingsScreenLanguageSection implements Function3<ColumnScope, Composer, Integer, Unit> {
    /**
     * Each pair's first value is matched against language, and its second is shown as the row
     * label. The list must not be empty, because the fallback reads the first entry.
     */
    private final List<Pair<String, String>> languages;
    private final MutableState<Boolean> languagePicker;
    private final Context context;
    private final MainViewModel model;
    private final String language;

    SettingsScreenLanguageSection(List<Pair<String, String>> languages, MutableState<Boolean> languagePicker,
            Context context, MainViewModel model, String language) {
        this.languages = languages;
        this.languagePicker = languagePicker;
        this.context = context;
        this.model = model;
        this.language = language;
    }

    /**
     * This boxed entry point is used through Function3. It unboxes changed and delegates, so a
     * null changed would throw.
     */
    @Override
    public Unit invoke(ColumnScope scope, Composer composer, Integer changed) {
        invoke(scope, composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(ColumnScope scope, Composer composer, int changed) {
        // When changed masked with 0x11 equals exactly 16 and the composer allows skipping, the
        // earlier output is kept and nothing below runs.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            // Compose skip.
            composer.skipToGroupEnd();
            return;
        }
        // Start and end are guarded by the same check, so a trace section opens only while tracing
        // is active and closes at the end.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-582193219, changed, -1, "com.telvono.app.ui.SettingsScreen.<anonymous>.<anonymous> (TelvonoApp.kt:1114)");
        }
        String languageTitle = StringResources_androidKt.stringResource(R.string.settings_language, composer, 0);
        // Label of the selected language, falling back to the first entry.
        Pair<String, String> selected = null;
        // Objects.equals tolerates a null code, and the first match wins. For
        // [("en","English"),("fr","French")], "fr" gives "French" and "de" falls back to
        // "English".
        for (Pair<String, String> candidate : languages) {
            if (Objects.equals(candidate.getFirst(), language)) {
                selected = candidate;
                break;
            }
        }
        String languageLabel;
        if (selected == null || (languageLabel = selected.getSecond()) == null) {
            // The first entry is also used when the match has a null label. This throws if
            // languages is empty.
            languageLabel = CollectionsKt.first(languages).getSecond();
        }
        composer.startReplaceGroup(-81870353);
        // The remembered callback is reused across recompositions unless languagePicker is a
        // different state object, so the row keeps getting the same instance.
        boolean pickerChanged = composer.changed(languagePicker);
        Object openPicker = composer.rememberedValue();
        if (pickerChanged || openPicker == Composer.Companion.getEmpty()) {
            openPicker = new Function0<Unit>() {
                public final Unit invoke() {
                    languagePicker.setValue(true);
                    return Unit.INSTANCE;
                }
            };
            composer.updateRememberedValue(openPicker);
        }
        composer.endReplaceGroup();
        TelvonoAppKt.ReferenceActionRow(languageTitle, null, Mark.Tune, languageLabel, false, false, true, false, (Function0<Unit>) openPicker, composer, 1573248, 178);
        TelvonoAppKt.ReferenceDivider(PaddingKt.padding(Modifier.Companion, TelvonoAppKt.getDividerInset()), composer, 6, 0);
        String notificationsTitle = StringResources_androidKt.stringResource(R.string.settings_notifications, composer, 0);
        composer.startReplaceGroup(-81862724);
        // A single | keeps both changedInstance calls running, so each records its argument even
        // when the first already reports a change.
        boolean notificationsChanged = composer.changedInstance(context) | composer.changedInstance(model);
        Object openNotifications = composer.rememberedValue();
        if (notificationsChanged || openNotifications == Composer.Companion.getEmpty()) {
            openNotifications = new Function0<Unit>() {
                public final Unit invoke() {
                    // The action and extra are the platform's app-notification-settings constants,
                    // and the extra names this app's package.
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                    TelvonoAppKt.openAndroidSettings(context, intent, model);
                    return Unit.INSTANCE;
                }
            };
            composer.updateRememberedValue(openNotifications);
        }
        composer.endReplaceGroup();
        TelvonoAppKt.ReferenceActionRow(notificationsTitle, null, null, null, true, false, true, false, (Function0<Unit>) openNotifications, composer, 1597440, 174);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
