package com.telvono.app.vpn.singbox

import io.nekohasekai.libbox.StringIterator

/** Hands a list to libbox as its [StringIterator]. */
internal class StringIter(values: List<String>) : StringIterator {
    private val iterator = values.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): String = iterator.next()
}
