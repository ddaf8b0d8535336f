/*
 * Turns a server address typed by the user into one uniform http or https string, and decides
 * whether a plaintext address may be used. Call normalize first, because isCleartext and
 * ensureAllowed expect its output. Every rejection is an IllegalArgumentException that carries a
 * message meant for the user.
 */
package com.obdavex.im.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerUrl {

    /** Trim, ensure a scheme (defaulting to https), and reject anything that is not http/https. */
    fun normalize(raw: String): String {
        val v = raw.trim()
        require(v.isNotEmpty()) { "请填写服务器地址" }
        val withScheme = if (v.contains("://")) v else "https://$v"
        // toHttpUrlOrNull gives null for text it cannot parse, and that null becomes an
        // IllegalArgumentException here.
        val parsed = withScheme.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("服务器地址格式不正确")
        require(parsed.scheme == "http" || parsed.scheme == "https") {
            "服务器地址必须以 http:// 或 https:// 开头"
        }
        // Normalize to origin + path, no query/fragment, and drop trailing slash(es).
        return parsed.newBuilder().query(null).fragment(null).build().toString().trimEnd('/')
    }

    /**
     * This is only a prefix test, so it expects the output of normalize rather than raw input.
     */
    fun isCleartext(normalized: String): Boolean =
        normalized.startsWith("http://", ignoreCase = true)

    /** Throws when the server is plaintext (http) and cleartext is not allowed. */
    fun ensureAllowed(normalized: String, allowCleartext: Boolean) {
        // Only an http address with cleartext disallowed throws; an https address never throws
        // here.
        if (isCleartext(normalized) && !allowCleartext) {
            throw IllegalArgumentException(
                "服务器使用 HTTP，消息会明文传输。请改用 HTTPS；" +
                    "懂风险并对局域网调试时，可在登录页打开“允许明文 HTTP”。"
            )
        }
    }
}
