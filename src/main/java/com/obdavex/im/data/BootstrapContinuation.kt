/*
 * Stores the paused state of ChatRepository.bootstrap in two saved slots and re-enters bootstrap
 * when resumed.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class BootstrapContinuation(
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
        // bootstrap's return value, including the suspended marker, goes back unwrapped, unlike
        // the Result.success wrapping in the other resume objects.
        return repository.bootstrap(this)
    }
}
