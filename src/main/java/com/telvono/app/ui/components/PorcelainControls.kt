/*
 * Draws a layered background modifier, a screen shell built on Scaffold whose top bar changes with
 * the caller's state, and a large round connection switch. PorcelainShell applies
 * porcelainBackground to a full-size Box and gives Scaffold a transparent container color, so the
 * drawn background shows through both the top bar and the content. Both composables decide between
 * light and dark styling the same way: the theme background's luminance must be below 0.2 for
 * dark. ConnectionSwitch reduces its boolean inputs to a few derived states. Those states choose
 * colors, the disc shape, the icon and the orbit animation. Click handling and accessibility sit
 * on a transparent surface stacked over everything else.
 */
package com.telvono.app.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvono.app.R
import com.telvono.app.ui.theme.Lavender
import com.telvono.app.ui.theme.Porcelain

// Layered vertical and radial gradients with a faint highlight curve near the bottom.
fun Modifier.porcelainBackground(
    base: Color,
    dark: Boolean,
): Modifier = drawWithCache {
    // Three vertical stops with the caller's base color in the middle. Only the two fixed end
    // colors change between the dark and light schemes.
    val vertical = Brush.verticalGradient(
        colors = if (dark) {
            listOf(Color(0xFF25213A), base, Color(0xFF242033))
        } else {
            listOf(Color(0xFFF7F5FD), base, Color(0xFFEAE6FF))
        },
    )
    // A white glow centered 30% across and 12% down. Its radius is 77% of the height, so an 800 px
    // tall area gets 616 px. The radius is coerced to at least one pixel so it stays positive even
    // when the drawn height is zero.
    val highlight = Brush.radialGradient(
        colors = listOf(
            Color.White.copy(alpha = if (dark) 0.045f else 0.56f),
            Color.Transparent,
        ),
        center = Offset(size.width * 0.30f, size.height * 0.12f),
        radius = (size.height * 0.77f).coerceAtLeast(1f),
    )
    // Its center lies at 104% of the width, just past the right edge, so only the left part of the
    // glow shows near the lower right. The radius is 42% of the height.
    val lifted = Brush.radialGradient(
        colors = listOf(
            Color(0xFFB4A1F5).copy(alpha = if (dark) 0.11f else 0.20f),
            Color.Transparent,
        ),
        center = Offset(size.width * 1.04f, size.height * 0.84f),
        radius = (size.height * 0.42f).coerceAtLeast(1f),
    )
    // The curve starts on the left edge at 91% of the height and ends on the right edge at 84.3%,
    // using two cubic segments. For a 1000 px tall area it runs from y 910 down through 830 at 69%
    // across, then to 843.
    val curve = Path().apply {
        moveTo(0f, size.height * 0.91f)
        cubicTo(
            size.width * 0.31f,
            size.height * 0.91f,
            size.width * 0.51f,
            size.height * 0.86f,
            size.width * 0.69f,
            size.height * 0.83f,
        )
        cubicTo(
            size.width * 0.83f,
            size.height * 0.805f,
            size.width * 0.96f,
            size.height * 0.827f,
            size.width.toFloat(),
            size.height * 0.843f,
        )
    }
    // The brushes and path are built once in the cache block and reused on every draw while the
    // size is unchanged. The draw order matters: the vertical gradient is the base, the two
    // translucent glows blend over it, and the line is stroked last so it stays on top.
    onDrawBehind {
        drawRect(vertical)
        drawRect(highlight)
        drawRect(lifted)
        drawPath(
            curve,
            color = Color.White.copy(alpha = if (dark) 0.11f else 0.50f),
            style = Stroke(width = 1.dp.toPx()),
        )
    }
}

/**
 * Provides a Scaffold whose top bar has three cases. If selectedTab is 0, it shows the wordmark
 * and a settings button. Otherwise, if onBack is non-null, it shows a back row with an optional
 * title and search button. In any other case it shows only an empty status-bar-padded box. The
 * content lambda receives the Scaffold's inner padding unchanged.
 */
@Composable
fun PorcelainShell(
    selectedTab: Int?,
    onTab: (Int) -> Unit,
    onBack: (() -> Unit)? = null,
    onSearch: (() -> Unit)? = null,
    title: String? = null,
    snackbarHost: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Pure black (luminance 0) counts as dark and white (1) as light. ConnectionSwitch uses the
    // same 0.2 threshold, so both composables agree on the scheme.
    val dark = colors.background.luminance() < 0.2f
    val configuration = LocalConfiguration.current
    // Landscape windows with little height get a shorter header.
    val compactHeight = configuration.screenWidthDp > configuration.screenHeightDp &&
        configuration.screenHeightDp < 500
    // The background is drawn before displayCutoutPadding is applied, so it covers the full window
    // while the Scaffold is inset. For example, an 800×400 dp window is compact, but 900×600 is
    // not, because 600 is not under 500.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .porcelainBackground(colors.background, dark)
            .displayCutoutPadding(),
    ) {
    // The transparent container lets the outer Box's drawn background show instead of a solid
    // Scaffold fill.
    Scaffold(
        topBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding(),
                contentAlignment = Alignment.Center,
            ) {
            // Tab 0 is checked first, so on that tab the back row is never shown, even if onBack
            // is given.
            if (selectedTab == 0) {
                // The header is 52 dp tall when compact and 92 dp otherwise. The wordmark is
                // pinned to the bottom center and the settings button to the top end.
                Box(
                    modifier = Modifier
                        .widthIn(max = Porcelain.contentWidth)
                        .fillMaxWidth()
                        .height(if (compactHeight) 52.dp else 92.dp)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Wordmark(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = if (compactHeight) 0.dp else 2.dp)
                            .size(
                                width = if (compactHeight) 132.dp else 184.dp,
                                height = if (compactHeight) 42.dp else 58.dp,
                            ),
                    )
                    // stringResource is a composable call, so the text is resolved here and not
                    // inside the semantics block, where it cannot be called.
                    val descriptionText = stringResource(R.string.settings_title)
                    Surface(
                        modifier = Modifier.align(Alignment.TopEnd),
                        shape = CircleShape,
                        color = colors.surfaceContainerHigh,
                    ) {
                        // The button does not have its own callback; it reports tab 1 through
                        // onTab.
                        IconButton({ onTab(1) }, Modifier.semantics(mergeDescendants = false) {
                            contentDescription = descriptionText
                        }) {
                            val ink = colors.onSurface
                            // Each of the three rows is two segments separated by a gap 18% of the
                            // width wide. The gap moves 4.5% left per row: row 0 at 33% height
                            // runs 16–26% and 44–84%. Three stroked circles of radius 9.5% of the
                            // width are then drawn at fixed points.
                            Canvas(Modifier.size(21.dp)) {
                                val stroke = Stroke(1.72.dp.toPx(), cap = StrokeCap.Round)
                                repeat(3) { row ->
                                    val y = size.height * (0.33f + row * 0.17f)
                                    val x = size.width * (0.26f - row * 0.045f)
                                    drawLine(ink, Offset(size.width * 0.16f, y), Offset(x, y), stroke.width, StrokeCap.Round)
                                    drawLine(ink, Offset(x + size.width * 0.18f, y), Offset(size.width * 0.84f, y), stroke.width, StrokeCap.Round)
                                }
                                drawCircle(ink, size.width * 0.095f, Offset(size.width * 0.42f, size.height * 0.33f), style = Stroke(stroke.width))
                                drawCircle(ink, size.width * 0.095f, Offset(size.width * 0.72f, size.height * 0.50f), style = Stroke(stroke.width))
                                drawCircle(ink, size.width * 0.095f, Offset(size.width * 0.32f, size.height * 0.67f), style = Stroke(stroke.width))
                            }
                        }
                    }
                }
            } else if (onBack != null) {
                // Only reached when selectedTab is not 0 and a back action exists.
                Column(
                    modifier = Modifier
                        .widthIn(max = Porcelain.contentWidth)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp, bottom = if (compactHeight) 2.dp else 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This string is also resolved outside the semantics block, for the same
                        // reason as the settings label.
                        val descriptionText = stringResource(R.string.back)
                        // The 48 dp circle gives the back button a fixed touch size, separate from
                        // the 25 dp icon.
                        Surface(
                            modifier = Modifier.size(48.dp),
                            shape = CircleShape,
                            color = colors.surfaceContainerLow,
                            border = BorderStroke(1.25.dp, colors.outlineVariant),
                        ) {
                            IconButton(onBack, Modifier.semantics(mergeDescendants = false) {
                                contentDescription = descriptionText
                            }) {
                                Icon(
                                    Icons.Rounded.ArrowBack,
                                    contentDescription = null,
                                    tint = colors.onSurface,
                                    modifier = Modifier.size(25.dp),
                                )
                            }
                        }
                        // The title takes all the remaining width with weight 1 and wraps to at
                        // most two lines. That pushes the search button to the end; without a
                        // title, the search button sits 10 dp after the back button.
                        title?.let {
                            Text(
                                it,
                                Modifier
                                    .weight(1f)
                                    .semantics(mergeDescendants = false) { heading() },
                                color = colors.onSurface,
                                style = MaterialTheme.typography.titleLarge,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                        }
                        // This descriptionText shadows the back button's text only inside this
                        // block.
                        if (onSearch != null) {
                            val descriptionText = stringResource(R.string.reference_search_servers)
                            IconButton(onSearch, Modifier.semantics(mergeDescendants = false) {
                                contentDescription = descriptionText
                            }) {
                            val ink = colors.onSurface
                            // The lens is a circle with a radius of 29% of the smaller side,
                            // centered at 43%. The handle runs diagonally from 64% to 86% with the
                            // same stroke width.
                            Canvas(Modifier.size(23.dp)) {
                                val stroke = Stroke(2.dp.toPx(), cap = StrokeCap.Round)
                                drawCircle(
                                    ink,
                                    radius = size.minDimension * 0.29f,
                                    center = Offset(size.width * 0.43f, size.height * 0.43f),
                                    style = stroke,
                                )
                                drawLine(
                                    ink,
                                    Offset(size.width * 0.64f, size.height * 0.64f),
                                    Offset(size.width * 0.86f, size.height * 0.86f),
                                    strokeWidth = stroke.width,
                                    cap = StrokeCap.Round,
                                )
                            }
                            }
                        }
                    }
                    // A divider only appears under a title, so a back row without a title has no
                    // separator.
                    if (title != null) {
                        HorizontalDivider(
                            color = colors.outlineVariant.copy(alpha = 0.35f),
                        )
                    }
                }
            }
            }
        },
        snackbarHost = snackbarHost,
        containerColor = Color.Transparent,
        contentColor = colors.onBackground,
        content = content,
    )
    }
}

/**
 * Shows a large tappable disc whose colors, shape, icon and label follow a few derived states.
 * Error, limited and locked override the connected and connecting flags. The enabled parameter
 * defaults to false, so the disc is not clickable unless the caller passes true.
 */
@Composable
fun ConnectionSwitch(
    connected: Boolean,
    connecting: Boolean,
    error: Boolean,
    ready: Boolean,
    action: String,
    status: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    limited: Boolean = false,
    locked: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val dark = colors.background.luminance() < 0.2f
    // Here is how the flags combine. connected with locked gives no active-connected state.
    // connecting with locked still counts as connecting, because locked is not checked there.
    // secureReady requires the raw connected and connecting flags to both be false, so connected
    // plus locked is not ready either.
    val activeConnected = connected && !error && !limited && !locked
    val activeConnecting = connecting && !activeConnected && !error && !limited
    val secureReady = ready && !connected && !connecting && !error && !limited
    // The orbit animation only exists while a connection attempt is running.
    val angle = if (activeConnecting) {
        rememberInfiniteTransition(label = "VPN connecting").animateFloat(
            0f, 360f,
            infiniteRepeatable(tween(1700, easing = LinearEasing)),
            label = "VPN orbit",
        )
    } else {
        null
    }
    // The ink color follows a fixed precedence: error, then limited, then connected, then ready.
    // Connecting has no case of its own and falls to the neutral ink. For example, error plus
    // connected gives colors.error.
    val content = when {
        error -> colors.error
        limited -> if (dark) Lavender.limitedDark else Lavender.limited
        activeConnected -> if (dark) colors.tertiary else Lavender.connectedInk
        secureReady -> colors.onPrimary
        else -> if (dark) colors.onSurface else Lavender.powerInk
    }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The disc is 62% of the available width; 300 dp gives 186 dp. The corner animates over
        // 420 ms. It is 24 dp when connected and 22 dp when ready; otherwise it is half the disc,
        // so the disc is a full circle.
        val discSize = maxWidth * 0.62f
        val discCorner by animateDpAsState(
            targetValue = when {
                activeConnected -> 24.dp
                secureReady -> 22.dp
                else -> discSize / 2
            },
            animationSpec = tween(420, easing = FastOutSlowInEasing),
            label = "Power shape",
        )
        // Unlike the ink color, the fill has a separate case for connecting between connected and
        // ready. Error still wins over every other state.
        Surface(
            Modifier.size(discSize),
            shape = RoundedCornerShape(discCorner),
            color = when {
                error -> colors.errorContainer.copy(if (dark) 0.80f else 0.92f)
                limited -> if (dark) {
                    Lavender.limitedDark.copy(0.16f)
                } else {
                    colors.surfaceContainerHighest.copy(0.66f)
                }
                activeConnected -> if (dark) {
                    Color(0xFF123328)
                } else {
                    colors.surfaceContainer
                }
                activeConnecting -> if (dark) {
                    colors.primaryContainer.copy(0.88f)
                } else {
                    colors.primary.copy(0.14f)
                }
                secureReady -> colors.primary
                else -> colors.surfaceContainerHigh.copy(if (dark) 0.72f else 0.58f)
            },
            border = BorderStroke(
                1.dp,
                when {
                    error -> colors.error.copy(if (dark) 0.80f else 0.60f)
                    limited -> if (dark) Lavender.limitedDark.copy(0.64f) else colors.outline.copy(0.74f)
                    activeConnected -> if (dark) colors.tertiary.copy(0.72f) else Lavender.fingerprint
                    activeConnecting -> if (dark) colors.primary.copy(0.52f) else colors.primary.copy(0.18f)
                    // The ready state drops its border and relies on the elevation below, which is
                    // nonzero only in that state.
                    secureReady -> Color.Transparent
                    else -> colors.outline.copy(if (dark) 0.42f else 0.28f)
                },
            ),
            tonalElevation = if (secureReady) 10.dp else 0.dp,
            shadowElevation = if (secureReady) 18.dp else 0.dp,
        ) {}
        // The orbit: a short arc turning around the disc's edge while connecting.
        angle?.let { orbit ->
            Canvas(Modifier.size(discSize)) {
                // The arc sweeps 60° starting at the animated angle. Connecting always falls in
                // the corner's circle case, so the arc follows the disc's round edge.
                drawArc(colors.primary, orbit.value, 60f, useCenter = false, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
            }
        }
        // This column is the same size as the disc and overlays it, centering the icon, label and
        // status.
        Column(
            Modifier.size(discSize),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Keyed only on activeConnected, it fades for 260 ms between two glyphs. The check
            // mark goes from (22%, 54%) to (41%, 73%) and then to (79%, 30%). The other glyph is a
            // 244° open arc starting at 148°, plus a vertical stroke from 8% to 45% of the height.
            Crossfade(
                targetState = activeConnected,
                animationSpec = tween(260),
                label = "VPN icon",
            ) { running ->
                Canvas(Modifier.size(32.dp)) {
                    val stroke = Stroke(1.9.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                    if (running) {
                        drawLine(content, Offset(size.width * 0.22f, size.height * 0.54f), Offset(size.width * 0.41f, size.height * 0.73f), stroke.width, StrokeCap.Round)
                        drawLine(content, Offset(size.width * 0.41f, size.height * 0.73f), Offset(size.width * 0.79f, size.height * 0.30f), stroke.width, StrokeCap.Round)
                    } else {
                        drawArc(
                            content,
                            startAngle = 148f,
                            sweepAngle = 244f,
                            useCenter = false,
                            topLeft = Offset(size.width * 0.16f, size.height * 0.18f),
                            size = Size(size.width * 0.68f, size.height * 0.68f),
                            style = stroke,
                        )
                        drawLine(content, Offset(size.width * 0.50f, size.height * 0.08f), Offset(size.width * 0.50f, size.height * 0.45f), stroke.width, StrokeCap.Round)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // While connecting, the label shows the cancel string instead of action. It is one
            // line, ellipsized within 76% of the disc; a 186 dp disc gives about 141 dp.
            Text(
                if (activeConnecting) stringResource(R.string.cancel_connection) else action,
                color = content,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.width(discSize * 0.76f),
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A small arc and a short vertical line drawn in the ink color beside the status
                // text. The arc is inset by 6% of the smaller side on each side.
                Canvas(Modifier.size(11.dp)) {
                    val stroke = Stroke(1.55.dp.toPx(), cap = StrokeCap.Round)
                    val inset = size.minDimension * 0.06f
                    drawArc(
                        content,
                        startAngle = 218f,
                        sweepAngle = 106f,
                        useCenter = false,
                        topLeft = Offset(inset, size.height * 0.42f),
                        size = Size(size.width - inset * 2, size.height * 0.58f),
                        style = stroke,
                    )
                    drawLine(
                        content,
                        Offset(size.width * 0.5f, size.height * 0.54f),
                        Offset(size.width * 0.5f, size.height * 0.76f),
                        stroke.width,
                        StrokeCap.Round,
                    )
                }
                // A fixed 5 dp gap separates the glyph from the status text.
                Spacer(Modifier.width(5.dp))
                Text(
                    status,
                    color = content,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // Declared last, this transparent surface sits above the disc, orbit and text, so it
        // receives the clicks. It merges the semantics into a single button. Its description is
        // always action, even while the visible label shows the cancel text. Its shape follows
        // discCorner, so the touch feedback matches the current outline.
        Surface(
            modifier = Modifier
                .size(discSize)
                .semantics(mergeDescendants = true) {
                    contentDescription = action
                    role = Role.Button
                    // The semantics are marked disabled at the same time the surface's click is
                    // turned off, so accessibility services see the same state as touch.
                    if (!enabled) disabled()
                }
                .testTag("vpn_switch"),
            color = Color.Transparent,
            contentColor = content,
            shape = RoundedCornerShape(discCorner),
            enabled = enabled,
            onClick = onClick,
        ) {}
    }
}
