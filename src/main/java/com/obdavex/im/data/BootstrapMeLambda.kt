/*
 * Calls me on the repository's api client and returns its MeResponse unchanged. If the call
 * suspends, the response later comes back through invokeSuspend with label 1. If it fails,
 * getOrThrow rethrows the failure there. invoke starts each run on a new instance, beginning at
 * label 0.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

@Suppress("ClassNaming")
internal class BootstrapMeLambda(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion),
    Function1<Continuation<MeResponse>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                result.getOrThrow()
                // Updated first so that the later resume goes to step 1 instead of sending the
                // request again.
                label = 1
                val outcome = repository.api.me(this)
                if (outcome === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                outcome
            }

            1 -> {
                result.getOrThrow()
            }

            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        BootstrapMeLambda(repository, completion as Continuation<Any?>) as
            Continuation<Unit>

    override fun invoke(continuation: Continuation<MeResponse>): Any? =
        (create(continuation) as BootstrapMeLambda).invokeSuspend(Result.success(Unit))
}
