/*
 * Fetches groups through the repository's api client and returns the GroupsResponse as it is. Step
 * 0 starts the request and returns the suspended marker if it has to wait. Step 1 takes the
 * delivered response or rethrows its failure. create copies only the repository, so invoke always
 * begins at step 0.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

@Suppress("ClassNaming")
internal class BootstrapGroupsLambda(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion),
    Function1<Continuation<GroupsResponse>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                // Any exception passed in at start is rethrown before the request is sent.
                result.getOrThrow()
                label = 1
                val outcome = repository.api.groups(this)
                if (outcome === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                outcome
            }

            1 -> {
                result.getOrThrow()
            }

            else -> {
                // label is only ever 0 or 1 here, so any other value means an out-of-order resume.
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        BootstrapGroupsLambda(repository, completion as Continuation<Any?>) as
            Continuation<Unit>

    override fun invoke(continuation: Continuation<GroupsResponse>): Any? =
        (create(continuation) as BootstrapGroupsLambda).invokeSuspend(
            Result.success(
                Unit,
            ),
        )
}
