/*
 * Requests pending friend requests through the repository's api client and returns the whole
 * response object unchanged. Step 0 issues the call, and if it suspends, step 1 returns the value
 * delivered in result. invoke always starts from a new instance with label 0.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

@Suppress("ClassNaming")
internal class BootstrapFriendRequestsLambda(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion),
    Function1<Continuation<FriendRequestsResponse>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                result.getOrThrow()
                label = 1
                // Returning the suspended marker ends this pass; the response then arrives through
                // invokeSuspend with label 1.
                val outcome = repository.api.friendRequests(this)
                if (outcome === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                outcome
            }

            1 -> {
                // A failed request is rethrown here; otherwise the response becomes the return
                // value.
                result.getOrThrow()
            }

            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        BootstrapFriendRequestsLambda(repository, completion as Continuation<Any?>) as
            Continuation<Unit>

    override fun invoke(continuation: Continuation<FriendRequestsResponse>): Any? =
        (create(continuation) as BootstrapFriendRequestsLambda).invokeSuspend(
            Result.success(
                Unit,
            ),
        )
}
