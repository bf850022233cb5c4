/*
 * Draws a round connection switch sized to its constraints, with a decorative canvas layer and a
 * smaller clickable circle stacked on top. The canvas block chooses accent, rim and face gradients
 * from the state flags and builds brushes once per key set. If an angle state is given, it also
 * draws a rotating sweep-gradient arc, then a glyph: a stroke with a dot below for error or limit,
 * otherwise a stroke inside a ring with a gap. Only the inner circle exposes semantics; every
 * other layer clears its own.
 */
package com.telvono.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvono.app.ui.theme.Lavender

@Composable
internal fun BoxWithConstraintsScope.ConnectionSwitchContent(
    compact: Boolean,
    error: Boolean,
    scheme: ColorScheme,
    limit: Boolean,
    running: Boolean,
    busy: Boolean,
    dark: Boolean,
    stopping: Boolean,
    angle: State<Float>?,
    mark: Color,
    active: Boolean,
    onClick: () -> Unit,
    title: String,
    support: String,
) {
    // The side is maxWidth, capped at 160dp when compact and 226dp otherwise; for example, a 200dp
    // maxWidth that is not compact gives a 200dp square.
    val dimension = minOf(maxWidth, if (compact) 160.dp else 226.dp)
    Box(Modifier.size(dimension), contentAlignment = Alignment.Center) {
        // Any change to these keys gives a new lambda, so drawWithCache rebuilds its brushes. The
        // key is the angle State object, not its value, so an animating angle is read inside
        // onDrawBehind and only triggers a redraw.
        val paint = remember(error, scheme, limit, running, busy, dark, stopping, angle, mark) {
                { space: CacheDrawScope ->
                    val width = space.size.width
                    val height = space.size.height
                    val centre = Offset(width / 2f, height / 2f)
                    // All geometry is laid out on a 226-unit design grid.
                    val scale = space.size.minDimension / 226f
                    // Before layout the size can be zero, which gives a scale of 0; drawing
                    // nothing then avoids building gradients with a zero radius.
                    if (scale <= 0f) {
                        space.onDrawBehind { }
                    } else {
                        // The glyph sits 20 units above the centre, which leaves room below for
                        // the title text that is pushed down in the clickable box.
                        val glyph = centre - Offset(0f, 20f * scale)
                        val shellRadius = 79.5f * scale
                        val faceRadius = 73f * scale
                        // The first match wins, so an error colours the switch even when limit or
                        // running is also true.
                        val accent = when {
                            error -> scheme.error
                            limit -> Lavender.limited
                            running -> Color(0xFF66D5AA)
                            else -> Color(0xFFA893F0)
                        }
                        // The radius of 113 units is half the 226 grid, so the glow fades to
                        // transparent exactly at the edge of the box.
                        val holo = Brush.radialGradient(
                            0f to accent.copy(alpha = if (running) 0.30f else 0.24f),
                            0.69f to accent.copy(alpha = if (running) 0.22f else 0.16f),
                            1f to Color.Transparent,
                            center = centre,
                            radius = 113f * scale,
                        )
                        // The rim checks error or limit first, then running, busy and dark. The
                        // face below uses a different order, with stopping first, and never looks
                        // at busy.
                        val stops = if (error || limit) {
                            listOf(Color.White.copy(alpha = 0.80f), accent.copy(alpha = 0.34f), accent.copy(alpha = 0.78f))
                        } else if (running) {
                            Lavender.connectedRim
                        } else if (busy) {
                            Lavender.connectingRim
                        } else if (dark) {
                            listOf(Color(0xFF72628C), Color(0xFF9984C7), Color(0xFF504071))
                        } else {
                            Lavender.idleRim
                        }
                        // The rim and the face share the same diagonal from upper left to lower
                        // right, so both are shaded in the same direction.
                        val start = centre - Offset(shellRadius * 0.65f, shellRadius * 0.95f)
                        val end = centre + Offset(shellRadius * 0.60f, shellRadius * 0.90f)
                        val contour = Brush.linearGradient(stops, start, end)
                        val facePaint = if (stopping) {
                            listOf(scheme.primary, scheme.primary)
                        } else if (dark) {
                            listOf(scheme.surfaceVariant, scheme.surface, scheme.background)
                        } else if (running) {
                            Lavender.connectedFace
                        } else {
                            Lavender.idleFace
                        }
                        val body = Brush.linearGradient(facePaint, start, end)
                        val thin = Stroke(width = 1.2f * scale)
                        val wide = Stroke(width = 8f * scale)
                        val sweeping = Stroke(width = 3.4f * scale)
                        val glyphPen = Stroke(width = 4f * scale, cap = StrokeCap.Round)
                        // Only the first 0.235 of the sweep is visible, about 85 degrees, so the
                        // halo appears as a single bright arc that fades at both ends.
                        val halo = angle?.let {
                            Brush.sweepGradient(
                                0f to Lavender.orbitViolet.copy(alpha = 0f),
                                0.041f to Lavender.orbitViolet.copy(alpha = 0.76f),
                                0.095f to Lavender.orbitViolet,
                                0.150f to Lavender.orbitBlue,
                                0.200f to Lavender.orbitAzure,
                                0.235f to Lavender.orbitAzure.copy(alpha = 0f),
                                1f to Lavender.orbitViolet.copy(alpha = 0f),
                                center = centre,
                            )
                        }
                        space.onDrawBehind {
                            drawCircle(holo, scale * 113f)
                            drawCircle(contour, shellRadius)
                            drawCircle(body, faceRadius)
                            drawCircle(
                                Color.White.copy(alpha = if (dark) 0.21f else 0.72f),
                                faceRadius,
                                style = thin,
                            )
                            if (angle != null && halo != null) {
                                // At an angle value of 160 there is no rotation, and the visible
                                // band starts at the 3 o'clock position where the sweep gradient
                                // begins.
                                val spin = angle.value - 160f
                                // Save and restore sit in finally so the rotation never carries
                                // over into the glyph drawn after it. The draw size is restored
                                // with the canvas.
                                val savedSize = drawContext.size
                                drawContext.canvas.save()
                                try {
                                    drawContext.transform.rotate(spin, pivot = centre)
                                    // A radius of 77 lies between the face (73) and the shell
                                    // (79.5). The 8-unit faint stroke spans about 73 to 81, and
                                    // the 3.4-unit full stroke runs along its middle.
                                    val radius = scale * 77f
                                    drawCircle(halo, radius, alpha = 0.31f, style = wide)
                                    drawCircle(halo, radius, style = sweeping)
                                } finally {
                                    drawContext.canvas.restore()
                                    drawContext.size = savedSize
                                }
                            }
                            // The stroke runs from 16 units above the glyph centre to 4 below it,
                            // and the dot sits 14 below, leaving a gap between them.
                            if (error || limit) {
                                drawLine(mark, glyph - Offset(0f, 16f * scale), glyph + Offset(0f, 4f * scale), glyphPen.width, glyphPen.cap)
                                drawCircle(mark, 2.4f * scale, glyph + Offset(0f, 14f * scale))
                            } else {
                                drawLine(mark, glyph - Offset(0f, 21f * scale), glyph, glyphPen.width, glyphPen.cap)
                                val frame = 19f * scale
                                // The arc spans -61° to 241°, which leaves a 58° gap centred on
                                // the top, where the vertical stroke from the glyph centre upward
                                // passes through.
                                drawArc(
                                    mark, -61f, 302f, false,
                                    topLeft = glyph + Offset(-frame, -frame + 1.2f * scale),
                                    size = Size(frame * 2f, frame * 2f),
                                    style = glyphPen,
                                )
                            }
                        }
                    }
                }
        }
        // This layer is purely decorative, so its semantics are cleared and screen readers skip
        // it.
        Box(Modifier.fillMaxSize().drawWithCache(paint).clearAndSetSemantics { })
        // 159/226 of the side equals the shell diameter (2 × 79.5), so the clipped press area and
        // its ripple match the drawn shell.
        Box(
            modifier = Modifier.size(dimension * (159f / 226f)).clip(CircleShape)
                .clickable(active, role = Role.Button, onClick = onClick)
                .clearAndSetSemantics {
                    contentDescription = title
                    stateDescription = support
                    role = Role.Button
                    // When inactive, the button reports disabled and exposes no click action,
                    // which matches clickable(active) above.
                    if (active) onClick(title) { onClick(); true } else disabled()
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The title is centred, moved down by 0.12 of the side and capped at 0.59 of it. Its
            // semantics are cleared because the parent already announces the title as its content
            // description.
            Text(
                title, Modifier.align(Alignment.Center).offset(y = dimension * 0.120f).widthIn(max = dimension * 0.590f).clearAndSetSemantics { },
                mark, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
