/*
 * Holds paused state for ChatRepository's accept-friend call and re-enters that call when resumed.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class AcceptFriendContinuation(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var l0: Any? = null
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit of label and keeps its low bits, so 1 becomes Int.MIN_VALUE or 1.
        label = label or Int.MIN_VALUE
        val o = repository.`acceptFriend-gIAlu-s`(null, this)
        // A suspended marker passes through unchanged; any other result is wrapped in
        // Result.success.
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
