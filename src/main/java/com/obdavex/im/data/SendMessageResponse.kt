/*
 * Wraps one Message, defaulting to an empty Message() when none is supplied.
 */
package com.obdavex.im.data

data class SendMessageResponse(val message: Message = Message())
