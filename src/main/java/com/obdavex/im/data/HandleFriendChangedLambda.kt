/*
 * Runs the repository's refreshSocial as a coroutine body that takes a CoroutineScope and ends
 * with Unit. Step 0 calls refreshSocial, and if it suspends, step 1 resumes with its outcome.
 * Unlike the group handler, this body does not catch a failure, which propagates to whoever runs
 * it.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

@Suppress("ClassNaming")
internal class HandleFriendChangedLambda(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // Set before the call so that a resume goes to step 1 instead of repeating the
                // refresh.
                label = 1
                if (repository.refreshSocial(this) ===
                    COROUTINE_SUSPENDED
                ) {
                    return COROUTINE_SUSPENDED
                }
            }

            1 -> {
                // Rethrows a failed refresh; otherwise the body completes with Unit.
                result.getOrThrow()
            }

            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }
        return Unit
    }

    override fun create(
        value: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> =
        HandleFriendChangedLambda(repository, completion as Continuation<Any?>) as
            Continuation<Unit>

    override fun invoke(
        scope: CoroutineScope,
        continuation: Continuation<Unit>,
    ): Any? = (create(scope, continuation) as HandleFriendChangedLambda).invokeSuspend(
        Result.success(
            Unit,
        ),
    )
}
