/*
 * Builds the settings store, API client, repository and notifier once, in dependency order, and
 * exposes them as read-only lateinit properties. Reading them before init throws. The repository
 * gets a shared IO scope whose SupervisorJob keeps one failed child from cancelling the rest.
 */
package com.obdavex.im.core

import android.content.Context
import com.obdavex.im.data.ApiClient
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.SettingsStore
import com.obdavex.im.sync.Notifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 进程级单例 —— 持有应用的共享依赖；init() 幂等。
 */
object AppGraph {
    lateinit var settings: SettingsStore; private set
    lateinit var api: ApiClient; private set
    lateinit var repo: ChatRepository; private set
    lateinit var notifier: Notifier; private set

    /** 界面是否可见（由 MainActivity onStart/onStop 维护） */
    @Volatile var uiVisible: Boolean = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var initialized = false

    fun init(context: Context) {
        // Double-checked locking: the unsynchronized check skips the lock once initialized.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val app = context.applicationContext
            settings = SettingsStore(app)
            api = ApiClient(settings)
            repo = ChatRepository(settings, api, scope)
            notifier = Notifier(app)
            // Set last, so a thread that sees true also sees every assigned dependency.
            initialized = true
        }
    }

    /** 启动仓库。未 init 时 no-op。 */
    fun start() {
        if (!initialized) return
        repo.start()
    }

    /** 断开仓库连接。未 init 时 no-op。 */
    fun disconnect() {
        if (!initialized) return
        repo.disconnect()
    }
}
