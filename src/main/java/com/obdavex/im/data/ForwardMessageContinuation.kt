/*
 * Holds the paused state of ChatRepository's forward-message call in three saved slots and
 * re-enters that call on resume.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class ForwardMessageContinuation(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var l0: Any? = null
    var l1: Any? = null
    var l2: Any? = null
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // 0L and nulls fill the parameters, and the call gets this object as its continuation; its
        // result is wrapped unless it is the suspended marker.
        val o = repository.`forwardMessage-BWLJW6A`(0L, null, null, this)
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
