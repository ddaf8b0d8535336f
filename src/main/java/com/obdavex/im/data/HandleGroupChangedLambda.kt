/*
 * Reloads groups from the repository's api client and publishes the response's groups and group
 * conversations into the repository's _groups and _groupConversations. Step 0 sends the request,
 * and a call that suspends resumes in step 1 with the response. Any failure of the request or the
 * update is caught and dropped, so the previous values stay in place and the body still ends with
 * Unit.
 */
package com.obdavex.im.data

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

@Suppress("ClassNaming")
internal class HandleGroupChangedLambda(
    private val repository: ChatRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Holds the scope given to create until step 0 starts, then holds the repository while the
     * request is pending.
     */
    private var scopeOrRepository: Any? = null
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // The cast sits outside the try, so a value that is not a CoroutineScope throws
                // instead of being ignored.
                val scope = scopeOrRepository as CoroutineScope
                try {
                    scopeOrRepository = repository
                    label = 1
                    val outcome = repository.api.groups(this)
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    applyGroups(outcome as GroupsResponse)
                } catch (_: Throwable) {
                    // a failed refresh is ignored
                }
            }

            1 -> {
                try {
                    val groups = result.getOrThrow() as GroupsResponse
                    applyGroups(groups)
                } catch (_: Throwable) {
                    // a failed refresh is ignored
                }
            }

            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }
        return Unit
    }

    private fun applyGroups(groups: GroupsResponse) {
        // The two fields are written one after the other, groups first, not as a single update.
        repository._groups.value = groups.groups
        repository._groupConversations.value = groups.conversations
    }

    override fun create(
        value: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> {
        val c = HandleGroupChangedLambda(repository, completion as Continuation<Any?>)
        c.scopeOrRepository = value
        return c as Continuation<Unit>
    }

    override fun invoke(
        scope: CoroutineScope,
        continuation: Continuation<Unit>,
    ): Any? = (create(scope, continuation) as HandleGroupChangedLambda).invokeSuspend(
        Result.success(
            Unit,
        ),
    )
}
