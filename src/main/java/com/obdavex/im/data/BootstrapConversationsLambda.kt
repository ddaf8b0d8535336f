/*
 * Loads conversations through the repository's api client and returns only the conversations list
 * from the response. The first pass sends the request, and if it suspends, the second pass reads
 * the response from result. Because invoke calls create, each use gets its own label.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

@Suppress("ClassNaming")
internal class BootstrapConversationsLambda(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion),
    Function1<Continuation<List<Conversation>>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                result.getOrThrow()
                // Must change before the call, because a resume that arrives while the call is
                // still running has to land in step 1.
                label = 1
                val outcome = repository.api.conversations(this)
                if (outcome === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                (outcome as ConversationsResponse).conversations
            }

            1 -> {
                // A failed request throws here, before the cast.
                (result.getOrThrow() as ConversationsResponse).conversations
            }

            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        BootstrapConversationsLambda(repository, completion as Continuation<Any?>) as
            Continuation<Unit>

    override fun invoke(continuation: Continuation<List<Conversation>>): Any? =
        (create(continuation) as BootstrapConversationsLambda).invokeSuspend(
            Result.success(
                Unit,
            ),
        )
}
