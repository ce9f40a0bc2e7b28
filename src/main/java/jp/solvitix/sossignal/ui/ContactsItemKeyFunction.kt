/*
 * Turns a per-contact key function into an index-based one by passing items[index] to it, so an
 * out-of-range index throws.
 */
package jp.solvitix.sossignal.ui

import jp.solvitix.sossignal.data.Contact
import kotlin.jvm.internal.Lambda

class ContactsItemKeyFunction(
  private val key: (Contact) -> Any?,
  private val items: List<Contact>
) : Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
