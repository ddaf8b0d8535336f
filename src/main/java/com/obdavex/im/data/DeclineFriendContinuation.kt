/*
 * Carries the paused state of ChatRepository's decline-friend call and calls it again, passing
 * itself, when resumed.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class DeclineFriendContinuation(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var l0: Any? = null
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Marks the resume by setting the sign bit of label, while the low bits still hold the
        // step, so 0 becomes Int.MIN_VALUE.
        label = label or Int.MIN_VALUE
        val o = repository.`declineFriend-gIAlu-s`(null, this)
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
