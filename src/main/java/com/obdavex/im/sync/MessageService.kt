/*
 * Keeps the app's server connection (run by AppGraph) alive as a foreground service and turns
 * incoming events into system notifications while the UI is hidden. onCreate goes foreground,
 * takes a wake lock, then starts two collectors: one follows the login token to connect or stop,
 * the other routes repository events to the notifier. onDestroy tears these down in reverse order.
 */
package com.obdavex.im.sync

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

import androidx.core.content.ContextCompat

import com.obdavex.im.core.AppGraph
import com.obdavex.im.data.IncomingEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 常驻消息服务：以前台服务 + 常驻通知保持服务器推送连接（经 AppGraph），
 * 并在 UI 不在前台时把收到的事件转为系统通知。
 */
class MessageService : Service() {

    /**
     * SupervisorJob keeps a failure in one collector from cancelling the other; the whole scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Kept separately so onDestroy can stop the token observer before disconnecting, so a late
     * token emission cannot call AppGraph.start again.
     */
    private var observeJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        AppGraph.init(this)
        Notifier.createChannels(this)
        try {
            // Called first in onCreate, because a service launched through startForegroundService
            // must promptly go foreground.
            startForeground(SERVICE_ID, AppGraph.notifier.serviceNotification(""))
        } catch (e: Exception) {
            // 无法升格为前台服务就结束自身，不崩进程。
            stopSelf()
            return
        }
        // 持 PARTIAL_WAKE_LOCK，让连接在灭屏后继续运行。
        try {
            val pm = getSystemService(PowerManager::class.java)
            // With reference counting off and no timeout, the lock stays held until the single
            // release in onDestroy.
            wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obdavex-im:sse")
                ?.apply { setReferenceCounted(false); acquire() }
        } catch (e: Exception) { /* 唤醒锁不可用时忽略 */ }

        // 登录态变化：有 token 就连接；token 为空则停止服务。
        observeJob = scope.launch {
            // distinctUntilChanged drops repeated settings emissions that carry the same token, so
            // AppGraph.start runs once per new token.
            AppGraph.settings.state.map { it.token }.distinctUntilChanged().collect { token ->
                if (token.isBlank()) { stopSelf() } else { AppGraph.start() }
            }
        }
        // 新消息/新推送/好友事件：UI 在前台就不弹，否则弹系统通知。
        scope.launch {
            // uiVisible is read for each event as it arrives, so notifications resume as soon as
            // the UI leaves the foreground.
            AppGraph.repo.events.collect { ev ->
                if (AppGraph.uiVisible) return@collect
                when (ev) {
                    is IncomingEvent.NewMessage ->
                        if (!ev.mine) AppGraph.notifier.notifyMessage(ev.message, ev.senderName)
                    is IncomingEvent.NewPush -> AppGraph.notifier.notifyPush(ev.notification)
                    is IncomingEvent.FriendChanged -> AppGraph.notifier.notifyFriend(ev.message)
                    // 群消息：非本人发送才通知；群变动与撤回不弹通知。
                    is IncomingEvent.GroupMessage ->
                        if (!ev.mine) AppGraph.notifier.notifyGroupMessage(ev.message, ev.groupName, ev.senderName)
                    is IncomingEvent.GroupChanged -> {}
                    is IncomingEvent.MessageRecalled -> {}
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked on every start, including sticky restarts with a null intent.
        if (!AppGraph.settings.state.value.isLoggedIn) {
            stopSelf()
            return START_NOT_STICKY
        }
        // 被系统杀后会以 START_STICKY 重启（intent=null），这里兜底重连。
        AppGraph.start()
        return START_STICKY
    }

    override fun onDestroy() {
        observeJob?.cancel()
        AppGraph.disconnect()
        // Release errors are swallowed so the scope is still cancelled.
        try { wakeLock?.release() } catch (e: Exception) {}
        wakeLock = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val SERVICE_ID = 1

        /** 已登录才拉起服务（未登录调用是空操作）。 */
        fun startIfLoggedIn(context: Context) {
            // init comes first because the login state is read from AppGraph.settings.
            AppGraph.init(context)
            if (!AppGraph.settings.state.value.isLoggedIn) return
            // 拉起前台服务可能抛异常；这里兜住，不让进程崩溃。
            try {
                ContextCompat.startForegroundService(context, Intent(context, MessageService::class.java))
            } catch (e: Exception) {
            }
        }
    }
}
