/*
 * Runs the repository's stream loop as a coroutine body that takes a CoroutineScope and finishes
 * with Unit. Step 0 starts streamLoop, and if it suspends, step 1 runs when the loop ends and
 * rethrows any failure. The scope argument is passed to create but not stored.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

@Suppress("ClassNaming")
internal class ConnectLambda(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                label = 1
                // label moves to 1 before the call so that a resume after suspension does not
                // start a second loop.
                if (repository.streamLoop(this) ===
                    COROUTINE_SUSPENDED
                ) {
                    return COROUTINE_SUSPENDED
                }
            }

            1 -> {
                result.getOrThrow()
            }

            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }
        // Both steps reach this point once the loop has returned without error.
        return Unit
    }

    override fun create(
        value: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> =
        ConnectLambda(repository, completion as Continuation<Any?>) as Continuation<Unit>

    override fun invoke(
        scope: CoroutineScope,
        continuation: Continuation<Unit>,
    ): Any? = (create(scope, continuation) as ConnectLambda).invokeSuspend(Result.success(Unit))
}
