/*
 * Lets the hand-written coroutine bodies (Bootstrap*Lambda, ConnectLambda, Handle*ChangedLambda)
 * call suspend members with an explicit continuation, as compiled code does: each bridge invokes
 * the member through its function reference, which takes the continuation as its last argument.
 */
package com.obdavex.im.data

import kotlin.coroutines.Continuation

@Suppress("UNCHECKED_CAST")
private fun <R, T> bridge(member: suspend R.() -> T, receiver: R, continuation: Continuation<T>): Any? =
    (member as Function2<R, Continuation<T>, Any?>).invoke(receiver, continuation)

internal fun ApiClient.me(continuation: Continuation<MeResponse>): Any? = bridge(ApiClient::me, this, continuation)
internal fun ApiClient.users(continuation: Continuation<UsersResponse>): Any? = bridge(ApiClient::users, this, continuation)
internal fun ApiClient.conversations(continuation: Continuation<ConversationsResponse>): Any? =
    bridge(ApiClient::conversations, this, continuation)
internal fun ApiClient.friendRequests(continuation: Continuation<FriendRequestsResponse>): Any? =
    bridge(ApiClient::friendRequests, this, continuation)
internal fun ApiClient.groups(continuation: Continuation<GroupsResponse>): Any? = bridge(ApiClient::groups, this, continuation)
internal fun ChatRepository.streamLoop(continuation: Continuation<Unit>): Any? =
    bridge(ChatRepository::streamLoop, this, continuation)
internal fun ChatRepository.refreshSocial(continuation: Continuation<Unit>): Any? =
    bridge(ChatRepository::refreshSocial, this, continuation)
