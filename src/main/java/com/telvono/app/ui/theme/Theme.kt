package com.telvono.app.ui.theme

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Same bar style for status and navigation bars; dark mode detection always reports light. */
fun ComponentActivity.enableTelvonoEdgeToEdge() {
    // These are android.graphics.Color ints. Since detection always says light, the transparent
    // scrim is used with dark bar icons, suiting the light Paper scheme.
    val style = SystemBarStyle.auto(Color.TRANSPARENT, Color.BLACK) { false }
    enableEdgeToEdge(style, style)
}

@Composable
fun TelvonoTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = Paper,
    typography = Typography,
    content = content,
)
