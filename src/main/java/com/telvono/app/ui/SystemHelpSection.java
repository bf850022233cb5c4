/*
 * Renders two settings rows in a column, divided by an inset line. The first row, titled from
 * split_title, runs onManageApps directly when tapped. The second row is an always-on row with a
 * subtitle, and tapping it sets systemHelp to true through a callback cached in the composer.
 */
package com.telvono.app.ui;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.unit.Dp;

import com.telvono.app.R;
import com.telvono.app.ui.components.Mark;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

final class SystemHelpSection implements Function3<ColumnScope, Composer, Integer, Unit> {
    private final Function0<Unit> onManageApps;
    /**
     * This section only ever sets the state to true and nothing here resets it.
     */
    private final MutableState<Boolean> systemHelp;

    SystemHelpSection(Function0<Unit> onManageApps, MutableState<Boolean> systemHelp) {
        this.onManageApps = onManageApps;
        this.systemHelp = systemHelp;
    }

    /**
     * This boxed Function3 entry point unboxes changed and delegates to the int overload.
     */
    @Override
    public Unit invoke(ColumnScope scope, Composer composer, Integer changed) {
        invoke(scope, composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(ColumnScope scope, Composer composer, int changed) {
        // Skips the whole body when changed masked with 0x11 equals 16 and the composer allows
        // skipping, which leaves the earlier output in place.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            // Compose skip.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1965139531, changed, -1, "com.telvono.app.ui.SettingsScreen.<anonymous>.<anonymous> (TelvonoApp.kt:1137)");
        }
        // onManageApps arrives from the constructor as a ready callback, so it needs no
        // remembering here.
        TelvonoAppKt.ReferenceActionRow(StringResources_androidKt.stringResource(R.string.split_title, composer, 0), null, Mark.Apps, null, false, false, true, false, onManageApps, composer, 1573248, 186);
        TelvonoAppKt.ReferenceDivider(PaddingKt.padding(Modifier.Companion, TelvonoAppKt.getDividerInset()), composer, 6, 0);
        String alwaysOnTitle = StringResources_androidKt.stringResource(R.string.settings_alwayson, composer, 0);
        String alwaysOnSubtitle = StringResources_androidKt.stringResource(R.string.reference_android_settings, composer, 0);
        composer.startReplaceGroup(-81810257);
        // The cached callback is rebuilt only when systemHelp is a different state object or
        // nothing has been remembered yet.
        boolean helpChanged = composer.changed(systemHelp);
        Object openHelp = composer.rememberedValue();
        if (helpChanged || openHelp == Composer.Companion.getEmpty()) {
            openHelp = new Function0<Unit>() {
                public final Unit invoke() {
                    systemHelp.setValue(true);
                    return Unit.INSTANCE;
                }
            };
            composer.updateRememberedValue(openHelp);
        }
        composer.endReplaceGroup();
        TelvonoAppKt.ReferenceActionRow(alwaysOnTitle, alwaysOnSubtitle, Mark.Route, null, false, false, true, false, (Function0<Unit>) openHelp, composer, 1573248, 184);
        // Closes the trace section opened above, and both sides use the same check.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
