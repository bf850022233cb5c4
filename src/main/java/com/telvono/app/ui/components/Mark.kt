/*
 * Lists the marks that icons can show. Each mark may carry a drawable resource id and a flag for
 * brand colors.
 */
package com.telvono.app.ui.components

import com.telvono.app.R

enum class Mark(val drawable: Int = 0, val brandColors: Boolean = false) {
    /**
     * Marks given no arguments keep drawable 0 and brandColors false.
     */
    Q,
    Profile,
    Tune,
    Back,
    Route,
    Forward,
    Power,
    Stop,
    Plus,
    Cancel,
    Retry,
    Paste,
    File,
    Check,
    Outside,
    More,
    Apps,
    Delete,
    Settings(R.drawable.telvono_mark_settings),
    Globe(R.drawable.telvono_mark_globe),
    Document(R.drawable.telvono_mark_document),
    Qr(R.drawable.telvono_mark_qr),
    /**
     * Only the four brand marks set brandColors to true.
     */
    WhatsApp(R.drawable.telvono_mark_whatsapp, true),
    Telegram(R.drawable.telvono_mark_telegram, true),
    Instagram(R.drawable.telvono_mark_instagram, true),
    YouTube(R.drawable.telvono_mark_youtube, true)
}
