/*
 * Services are equal by name. userInfo is null when the content server has no user id, and
 * getService(null) uses currentName, which starts as main.
 */
package com.evsanor.pressreader.android.core

import stubs.ContentServer

/** A content service the app is signed in to, by name. */
data class Service(val name: String) {
    val userInfo get() = ContentServer.userId?.let(::UserInfo)

    class UserInfo(val userId: String)
}

class ServiceManager {
    var currentName = "main"

    fun getService(name: String?) = Service(name ?: currentName)

    fun getCurrentService() = getService(currentName)
}
