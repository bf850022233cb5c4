package com.telvono.app

import com.telvono.app.core.LinkRecognizer
import com.telvono.app.core.model.Recognition

/** The subscription URL recognized in the raw input, or null when it is not a subscription link. */
internal suspend fun sourceUrlOf(raw: String): String? =
    (LinkRecognizer.recognize(raw) as? Recognition.SubscriptionUrl)?.url
