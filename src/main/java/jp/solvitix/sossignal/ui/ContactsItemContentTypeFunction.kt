/*
 * Turns a per-item content-type function into an index-based one by passing items[index] to it.
 */
package jp.solvitix.sossignal.ui

import kotlin.jvm.internal.Lambda

class ContactsItemContentTypeFunction(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>
) : Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
