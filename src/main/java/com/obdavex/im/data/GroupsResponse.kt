/*
 * Carries a list of groups and a list of conversations, each defaulting to empty.
 */
package com.obdavex.im.data

data class GroupsResponse(
    val groups: List<Group> = emptyList(),
    val conversations: List<GroupConversation> = emptyList()
)
