/*
 * Carries a name, a version and named boolean feature flags, all empty by default.
 */
package com.obdavex.im.data

data class MetaResponse(
    val name: String = "",
    val version: String = "",
    val features: Map<String, Boolean> = emptyMap()
)
