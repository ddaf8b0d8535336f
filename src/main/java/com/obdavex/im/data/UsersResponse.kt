/*
 * Wraps the caller's friends, empty by default.
 */
package com.obdavex.im.data

data class UsersResponse(
    val users: List<User> = emptyList(),
)
