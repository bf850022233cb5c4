package com.telvono.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.telvono.app.ui.LinkDraft
import com.telvono.app.ui.TelvonoApp
import com.telvono.app.ui.theme.TelvonoTheme
import com.telvono.app.ui.theme.enableTelvonoEdgeToEdge

class MainActivity : ComponentActivity() {
    private val model: MainViewModel by viewModels()
    private val draft: LinkDraft by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableTelvonoEdgeToEdge()
        if (savedInstanceState == null) receive(intent)
        setContent { TelvonoTheme { TelvonoApp(model) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    /** Shared text or a viewed link goes to the Add screen's draft; source marks it unconsumed. */
    private fun receive(intent: Intent?) {
        val text = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        }
        if (text.isNullOrBlank()) return
        draft.text = text
        draft.source = intent?.action
    }
}
