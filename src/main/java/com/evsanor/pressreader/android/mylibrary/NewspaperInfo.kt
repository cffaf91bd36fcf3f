/*
 * A publication known by cid. issueDate starts null and can be set.
 */
package com.evsanor.pressreader.android.mylibrary

class NewspaperInfo(val cid: String?) {
    var issueDate: String? = null

    companion object {
        @JvmStatic
        fun fromCid(cid: String?) = NewspaperInfo(cid)
    }
}
