/*
 * Saves the paused state of ChatRepository's create-group call in two saved slots and re-enters
 * that call when resumed.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class CreateGroupContinuation(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var l0: Any? = null
    var l1: Any? = null
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // A suspended marker is returned as it is; anything else is wrapped in Result.success.
        val o = repository.`createGroup-0E7RQCE`(null, null, this)
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
