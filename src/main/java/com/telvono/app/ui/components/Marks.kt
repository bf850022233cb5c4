/*
 * Renders the app's wordmark and a set of small icons. Wordmark shows a drawable and tints it only
 * on dark backgrounds. MarkIcon shows a Mark's drawable resource when it has one. Otherwise it
 * strokes vector shapes on a Canvas, using a 24-unit grid scaled to the canvas. Inside the Canvas,
 * each branch either draws straight away through DrawScope calls or extends a shared Path, which
 * is stroked once after the `when`.
 */
package com.telvono.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvono.app.R

@Composable
fun Wordmark(modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // A luminance under 0.2 counts as a dark background. On black (luminance 0), the logo is
    // tinted with the primary colour; on lighter backgrounds it keeps the drawable's own colours.
    val lightLogo = scheme.background.luminance() < 0.2f
    val colorFilter = if (lightLogo) ColorFilter.tint(scheme.primary) else null
    // The fixed 184x58 dp size comes after the caller's modifier in the chain.
    Image(
        painter = painterResource(R.drawable.telvono_lavender_wordmark),
        contentDescription = stringResource(R.string.app_name),
        modifier = modifier.size(width = 184.dp, height = 58.dp),
        colorFilter = colorFilter
    )
}

@Composable
fun MarkIcon(
    mark: Mark,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified
) {
    // Resource id 0 is never a valid Android resource, so it means "no drawable" and sends the
    // mark to the Canvas drawing below.
    if (mark.drawable != 0) {
        // Marks with brandColors never get a filter, so their artwork keeps its colours whatever
        // tint is passed.
        val colorFilter = if (tint == Color.Unspecified || mark.brandColors) null else ColorFilter.tint(tint)
        Image(
            painter = painterResource(mark.drawable),
            contentDescription = null,
            modifier = modifier,
            colorFilter = colorFilter
        )
        // Returning here stops the Canvas fallback from also being drawn.
        return
    }

    // With no tint given, drawn icons fall back to primary, while drawable icons keep their
    // original colours.
    val color = if (tint == Color.Unspecified) MaterialTheme.colorScheme.primary else tint
    Canvas(modifier.size(22.dp)) {
        // Icons are drawn on a 24x24 grid and scaled to the canvas size
        val scale = size.minDimension / 24f
        // With Offset.Zero as the pivot, grid point (0,0) stays at the canvas's top-left corner.
        // For example, if a 22 dp canvas measures 44 px, the scale is 44/24 ≈ 1.83, so grid point
        // 12 lands at 22 px, the centre.
        withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
            // The width is in grid units and is scaled along with the shapes. drawLineSegment
            // reuses this width, so its lines match the path strokes.
            val stroke = Stroke(width = 1.65f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Branches that only call draw functions leave this path empty, so the final drawPath
            // adds nothing for them.
            val path = Path()
            when (mark) {
                Mark.Delete -> {
                    drawLineSegment(color, stroke, 4f, 6f, 20f, 6f)
                    drawLineSegment(color, stroke, 9f, 3f, 15f, 3f)
                    path.moveTo(6f, 6f)
                    path.lineTo(7f, 21f)
                    path.lineTo(17f, 21f)
                    path.lineTo(18f, 6f)
                    // The two inner slats sit inside the open-topped bin body traced by the path
                    // above.
                    drawLineSegment(color, stroke, 10f, 9f, 10f, 17.5f)
                    drawLineSegment(color, stroke, 14f, 9f, 14f, 17.5f)
                }
                Mark.Q -> {
                    // The ring's rim at 45° is at about 16.33 (10.5 + 8.25 × 0.707). Starting the
                    // handle at 15.5 overlaps the rim, so no gap shows.
                    drawCircle(color, radius = 8.25f, center = Offset(10.5f, 10.5f), style = stroke)
                    drawLineSegment(color, stroke, 15.5f, 15.5f, 22f, 22f)
                }
                Mark.Profile -> {
                    drawCircle(color, radius = 3.5f, center = Offset(12f, 6f), style = stroke)
                    path.moveTo(3f, 22f)
                    path.lineTo(3f, 19.8f)
                    path.cubicTo(3f, 15f, 6.7f, 11.8f, 12f, 11.8f)
                    path.cubicTo(17.3f, 11.8f, 21f, 15f, 21f, 19.8f)
                    path.lineTo(21f, 22f)
                }
                Mark.Tune -> {
                    // Each line stops at 8 and 14, just outside the knob's 8.3 to 13.7 span, so
                    // the line appears to pass behind the knob.
                    drawLineSegment(color, stroke, 3f, 7f, 8f, 7f)
                    drawLineSegment(color, stroke, 14f, 7f, 21f, 7f)
                    drawLineSegment(color, stroke, 3f, 17f, 12f, 17f)
                    drawLineSegment(color, stroke, 18f, 17f, 21f, 17f)
                    drawCircle(color, radius = 2.7f, center = Offset(11f, 7f), style = stroke)
                    drawCircle(color, radius = 2.7f, center = Offset(15f, 17f), style = stroke)
                }
                Mark.Back -> {
                    path.moveTo(13.5f, 5f)
                    path.lineTo(6.5f, 12f)
                    path.lineTo(13.5f, 19f)
                    // The shaft starts at 7 rather than at the 6.5 tip, so its round cap does not
                    // stick out past the chevron's point.
                    drawLineSegment(color, stroke, 7f, 12f, 21f, 12f)
                }
                Mark.More -> {
                    for (y in listOf(5f, 12f, 19f)) {
                        // There is no style argument here, so these dots are filled rather than
                        // outlined.
                        drawCircle(color, radius = 1.6f, center = Offset(12f, y))
                    }
                }
                Mark.Apps -> {
                    for (x in listOf(3f, 14f)) {
                        for (y in listOf(3f, 14f)) {
                            // Four 7-unit squares at 3 and 14 leave a 4-unit gutter and fill 3 to
                            // 21 on both axes.
                            drawRoundRect(color, Offset(x, y), Size(7f, 7f), CornerRadius(1.5f), style = stroke)
                        }
                    }
                }
                Mark.Plus -> {
                    drawLineSegment(color, stroke, 4f, 12f, 20f, 12f)
                    drawLineSegment(color, stroke, 12f, 4f, 12f, 20f)
                }
                Mark.Retry -> {
                    // The arc has centre (12,12) and radius 7.5. It runs from -136° through 156°,
                    // leaving a 68° gap on the left. The path's corner at (5.1, 10.1) sits in that
                    // gap.
                    drawArc(
                        color = color,
                        startAngle = -136f,
                        sweepAngle = 292f,
                        useCenter = false,
                        topLeft = Offset(4.5f, 4.5f),
                        size = Size(15f, 15f),
                        style = stroke
                    )
                    path.moveTo(3.1f, 5f)
                    path.lineTo(5.1f, 10.1f)
                    path.lineTo(10f, 8f)
                }
                Mark.Route -> {
                    drawCircle(color, radius = 3f, center = Offset(5f, 16f), style = stroke)
                    drawCircle(color, radius = 3f, center = Offset(19f, 8f), style = stroke)
                    // The endpoints lie on each circle's rim along the line joining the centres.
                    // For example, 5 + 3 × 0.868 ≈ 7.6, so the segment joins the rims without
                    // crossing into either circle.
                    drawLineSegment(color, stroke, 7.65f, 14.5f, 16.35f, 9.5f)
                }
                Mark.Forward -> {
                    path.moveTo(9f, 6f)
                    path.lineTo(15f, 12f)
                    path.lineTo(9f, 18f)
                }
                Mark.Cancel -> {
                    drawLineSegment(color, stroke, 6f, 6f, 18f, 18f)
                    drawLineSegment(color, stroke, 18f, 6f, 6f, 18f)
                }
                Mark.Check -> {
                    path.moveTo(4f, 12f)
                    path.lineTo(9.5f, 17.5f)
                    path.lineTo(20f, 6.8f)
                }
                Mark.Power -> {
                    // The arc has centre (12,13) and radius 8. Its 288° sweep leaves a 72° gap
                    // from -126° to -54°, centred on the top, and the vertical stroke below passes
                    // through that gap.
                    drawArc(
                        color = color,
                        startAngle = -54f,
                        sweepAngle = 288f,
                        useCenter = false,
                        topLeft = Offset(4f, 5f),
                        size = Size(16f, 16f),
                        style = stroke
                    )
                    drawLineSegment(color, stroke, 12f, 2.5f, 12f, 11f)
                }
                Mark.Stop -> drawRoundRect(color, Offset(6f, 6f), Size(12f, 12f), CornerRadius(3f), style = stroke)
                Mark.Paste -> {
                    // The top edge is left open between x = 8 and x = 16, where the clip rectangle
                    // drawn next sits.
                    path.moveTo(8f, 5.5f)
                    path.lineTo(5f, 5.5f)
                    path.lineTo(5f, 21f)
                    path.lineTo(19f, 21f)
                    path.lineTo(19f, 5.5f)
                    path.lineTo(16f, 5.5f)
                    drawRoundRect(color, Offset(8f, 3f), Size(8f, 5f), CornerRadius(1.6f), style = stroke)
                    drawLineSegment(color, stroke, 9f, 13f, 15f, 13f)
                    drawLineSegment(color, stroke, 9f, 16.5f, 13f, 16.5f)
                }
                Mark.File -> {
                    path.moveTo(3f, 8f)
                    path.lineTo(3f, 6f)
                    path.lineTo(9.2f, 6f)
                    path.lineTo(11f, 8.5f)
                    path.lineTo(21f, 8.5f)
                    path.lineTo(21f, 19f)
                    path.lineTo(3f, 19f)
                    // close() joins the outline back to (3,8). The path is drawn with a stroke
                    // style, so the folder stays an outline rather than a filled shape.
                    path.close()
                }
                Mark.Outside -> {
                    path.moveTo(9f, 5f)
                    path.lineTo(19f, 5f)
                    path.lineTo(19f, 15f)
                    // The diagonal ends at (18,6), one unit short of the corner at (19,5), so its
                    // round cap meets the bend without poking past it.
                    drawLineSegment(color, stroke, 5f, 19f, 18f, 6f)
                }
                // These marks draw nothing on the Canvas path, so the empty path leaves the canvas
                // blank for them.
                Mark.Settings, Mark.Globe, Mark.Document, Mark.Qr,
                Mark.WhatsApp, Mark.Telegram, Mark.Instagram, Mark.YouTube -> Unit
            }
            // This is the single stroke for every segment added to the path by the chosen branch.
            drawPath(path, color, style = stroke)
        }
    }
}

/**
 * drawLine takes a width and a cap but not a Stroke object, so only the width is passed on. The
 * cap is always round, and the stroke's join has no effect on a single segment.
 */
private fun DrawScope.drawLineSegment(
    color: Color,
    stroke: Stroke,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float
) {
    drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth = stroke.width, cap = StrokeCap.Round)
}
