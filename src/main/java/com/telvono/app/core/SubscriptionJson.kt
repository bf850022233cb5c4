package com.telvono.app.core

import org.json.JSONException
import org.json.JSONTokener

/**
 * Проверка вложенности JSON подписки до её разбора: обходит токены первого значения
 * и сообщает, превышена ли глубина [MAX_DEPTH] или нарушена парность скобок.
 */
object SubscriptionJson {
    enum class Nesting { OK, TOO_DEEP, INVALID }

    const val MAX_DEPTH = 64

    fun nesting(raw: String): Nesting {
        val tokener = JSONTokener(raw)
        val frames = CharArray(MAX_DEPTH)
        var depth = 0
        try {
            // Runs at least once and stops when depth returns to zero, so only the first value is
            // checked. A top-level scalar passes after one token.
            do {
                val c = tokener.nextClean()
                // Input that ends with brackets still open, or is empty, is INVALID.
                if (c == 0.toChar()) return Nesting.INVALID
                when (c) {
                    '[', '{' -> {
                        // Checked before the push, so frames never overflow: 64 nested brackets
                        // pass, the 65th fails.
                        if (depth == MAX_DEPTH) return Nesting.TOO_DEEP
                        frames[depth++] = if (c == '{') '}' else ']'
                    }
                    ']', '}' -> {
                        // A closer must match the innermost opener, so "[}" is INVALID.
                        if (depth == 0 || frames[--depth] != c) return Nesting.INVALID
                    }
                    ',', ':', ';', '=', '>' -> Unit // разделители пропускаются
                    else -> {
                        // nextValue consumes whole strings, so brackets inside quotes are not
                        // counted.
                        tokener.back()
                        tokener.nextValue() // скалярный токен потребляется целиком
                    }
                }
            } while (depth != 0)
        } catch (_: JSONException) {
            return Nesting.INVALID
        }
        return Nesting.OK
    }
}
