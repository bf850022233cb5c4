/*
 * Compose building blocks for a settings-style screen: a padded column container, a message
 * surface with an error variant, full-width action buttons, tappable list rows and a hand-drawn
 * toggle. Callers supply click handlers and the checked value, and the only state held here is
 * SettingSwitch's animation progress. MainAction and ActionLine both draw their Mark through
 * MarkIcon. SettingSwitch takes no click handler, so toggling has to be handled by whatever
 * contains it, which then passes the new checked value back in.
 */
package com.telvono.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
fun QuietPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after fillMaxWidth, so the content is inset 4dp on each side within the full
    // width rather than widening it.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp),
        content = content,
    )
}

@Composable
fun FeedbackPanel(text: String, error: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    // The error flag switches the container, border and text colours together, so the error and
    // neutral looks cannot be mixed; the error border is drawn at 0.68 alpha.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = if (error) colors.errorContainer else colors.surfaceContainerLow,
        border = BorderStroke(1.25f.dp, if (error) colors.error.copy(alpha = 0.68f) else colors.outlineVariant),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = text,
            color = if (error) colors.onErrorContainer else colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .padding(14.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

@Composable
fun MainAction(
    label: String,
    mark: Mark,
    enabled: Boolean = true,
    prominent: Boolean = true,
    onClick: () -> Unit,
) {
    // Prominent buttons get a 52dp minimum height and tonal ones 48dp, so the primary action
    // stands slightly taller.
    val modifier = Modifier.fillMaxWidth().heightIn(min = if (prominent) 52.dp else 48.dp)
    val contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)
    val shape = RoundedCornerShape(16.dp)
    // Both button variants share this one content lambda, so the icon, gap and label stay
    // identical. The icon tint reads LocalContentColor, so it follows the button's own content
    // colour, including when disabled.
    val content: @Composable () -> Unit = {
        MarkIcon(mark = mark, modifier = Modifier.size(20.dp), tint = LocalContentColor.current)
        Spacer(Modifier.width(9.dp))
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
    // Only the prominent variant uses the filled Button; otherwise the lower-emphasis tonal button
    // is used.
    if (prominent) {
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            modifier = modifier,
            contentPadding = contentPadding,
        ) { content() }
    } else {
        FilledTonalButton(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            modifier = modifier,
            contentPadding = contentPadding,
        ) { content() }
    }
}

@Composable
fun ActionLine(
    label: String,
    mark: Mark,
    enabled: Boolean = true,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Disabled rows fade the label to a 0.74-alpha variant colour instead of using a disabled
    // modifier.
    val tint = if (enabled) colors.onSurface else colors.onSurfaceVariant.copy(alpha = 0.74f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 58.dp)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 30dp box centres the 22dp icon, so labels line up across rows even if icons
        // differ in visual width.
        Box(modifier = Modifier.size(30.dp), contentAlignment = Alignment.Center) {
            MarkIcon(
                mark = mark,
                modifier = Modifier.size(22.dp),
                tint = if (enabled) colors.primary else tint,
            )
        }
        Spacer(Modifier.width(13.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A label on its own uses labelLarge, and a label with a subtitle is promoted to
            // titleMedium to head the two-line layout.
            Text(label, color = tint, style = if (subtitle == null) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium)
            if (subtitle != null) {
                Spacer(Modifier.height(4.dp))
                Text(subtitle, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Every row except a Mark.Outside row ends with a small Mark.Forward icon.
        if (mark != Mark.Outside) MarkIcon(mark = Mark.Forward, modifier = Modifier.size(15.dp), tint = colors.onSurfaceVariant)
    }
}

@Composable
fun SettingSwitch(checked: Boolean) {
    val colors = MaterialTheme.colorScheme
    // A background luminance below 0.2 counts as dark and selects the darker track colours.
    val isDark = colors.background.luminance() < 0.2f
    // Progress runs from 0 (off) to 1 (on) over 180ms whenever checked changes.
    val progressState = animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "Setting",
    )
    // The animated value is read while drawing, so only the draw phase follows the animation.
    val drawSwitch: DrawScope.() -> Unit = remember(progressState, isDark, colors) {
        {
            val progress = progressState.value
            val radius = size.height / 2f
            // The knob centre travels between radius and width minus radius. At 44×26dp the radius
            // is 13dp, so the centre sits at 13dp when off and 31dp when on. In right-to-left
            // layouts the progress is mirrored so that on sits at the left.
            val knobX = (size.width - radius * 2f) * (if (layoutDirection == LayoutDirection.Rtl) 1f - progress else progress) + radius
            val trackTop = if (isDark) Color(0xFF453954) else Color(0xFFCEC2DB)
            val trackBottom = if (isDark) Color(0xFF55486A) else Color(0xFFDED3E9)
            // Each end of the track gradient is blended from its off colour toward a fixed purple
            // by progress, so the colour changes together with the knob.
            drawRoundRect(
                brush = Brush.verticalGradient(
                    listOf(
                        lerp(trackTop, Color(0xFF7855B7), progress),
                        lerp(trackBottom, Color(0xFF4C3283), progress),
                    ),
                ),
                cornerRadius = CornerRadius(radius),
            )
            // The outline is inset by half its 1dp stroke, so the stroke stays fully inside the
            // canvas instead of being clipped at the edges.
            drawRoundRect(
                color = lerp(colors.outlineVariant, Color(0xFF53358B), progress),
                topLeft = Offset(0.5f.dp.toPx(), 0.5f.dp.toPx()),
                size = Size(size.width - 1.dp.toPx(), size.height - 1.dp.toPx()),
                cornerRadius = CornerRadius(radius - 0.5f.dp.toPx()),
                style = Stroke(width = 1.dp.toPx()),
            )
            val knobCenter = Offset(knobX, radius)
            // A faint shadow circle, 3dp smaller than the track radius and shifted 1dp down, sits
            // under the white knob, which is 3.5dp smaller (10dp versus 9.5dp at 26dp tall).
            drawCircle(color = Color(0xFF231337).copy(alpha = 0.16f), radius = radius - 3.dp.toPx(), center = knobCenter + Offset(0f, 1.dp.toPx()))
            drawCircle(color = Color.White, radius = radius - 3.5f.dp.toPx(), center = knobCenter)
        }
    }
    Canvas(modifier = Modifier.size(width = 44.dp, height = 26.dp), onDraw = drawSwitch)
}
