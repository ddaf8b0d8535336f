/*
 * Fetches all users through the repository's api client and returns only the users list from the
 * response. Step 0 sends the request, and if that call suspends, step 1 later reads the response
 * from result. Each invoke builds a fresh instance, so the step counter always starts at 0.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

@Suppress("ClassNaming")
internal class BootstrapUsersLambda(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion),
    Function1<Continuation<List<User>>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                // Rethrows a failure passed in at start, before any request goes out.
                result.getOrThrow()
                // Set before the call so that a later resume enters step 1.
                label = 1
                val outcome = repository.api.users(this)
                if (outcome === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                (outcome as UsersResponse).users
            }

            1 -> {
                (result.getOrThrow() as UsersResponse).users
            }

            else -> {
                // A label other than 0 or 1 means resume came out of order.
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        BootstrapUsersLambda(repository, completion as Continuation<Any?>) as
            Continuation<Unit>

    override fun invoke(continuation: Continuation<List<User>>): Any? =
        (create(continuation) as BootstrapUsersLambda).invokeSuspend(
            Result.success(
                Unit,
            ),
        )
}
