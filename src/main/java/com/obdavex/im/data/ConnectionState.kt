/*
 * Lists the connection states, each carrying a display label string.
 */
package com.obdavex.im.data

enum class ConnectionState(val label: String) {
    DISCONNECTED("未连接"),
    CONNECTING("连接中"),
    CONNECTED("在线"),
    RECONNECTING("重连中"),
    AUTH_EXPIRED("登录过期"),
}
