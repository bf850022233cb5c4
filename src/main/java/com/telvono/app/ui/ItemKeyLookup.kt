/*
 * Turns an item-to-key function into an index-based lookup over items.
 */
package com.telvono.app.ui

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
