package jp.solvitix.sossignal.ui

import kotlin.jvm.internal.Lambda

// Default content type for list items: always null.
class ContactsNullContentType private constructor() :
    Lambda<Void?>(1), (Any?) -> Void? {
  override fun invoke(it: Any?): Void? {
    return null
  }

  companion object {
    /**
     * Stateless, so this one shared instance serves every caller.
     */
    val INSTANCE: ContactsNullContentType = ContactsNullContentType()
  }
}
