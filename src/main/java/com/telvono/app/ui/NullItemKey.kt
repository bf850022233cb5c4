/*
 * Item function that ignores its argument and always returns null.
 */
package com.telvono.app.ui

object NullItemKey : (Any?) -> Any? {
  override fun invoke(_item: Any?): Any? {
    return null
  }
}
