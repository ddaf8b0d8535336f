/*
 * Keeps the paused state of ChatRepository's change-password call and hands itself back to that
 * call when resumed.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class ChangePasswordContinuation(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var l0: Any? = null
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Raises the sign bit of label while the low bits keep the step, so 2 becomes
        // Int.MIN_VALUE or 2.
        label = label or Int.MIN_VALUE
        val o = repository.`changePassword-0E7RQCE`(null, null, this)
        return if (o === COROUTINE_SUSPENDED) o else Result.success(o)
    }
}
