/*
 * Turns an item-to-content-type function into an index-based lookup over items.
 */
package com.telvono.app.ui

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
