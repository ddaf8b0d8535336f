/*
 * Hosts the Compose UI and turns launch or re-delivered intents into a pending peer, group or tab,
 * which AppRoot receives and clears through onConsumePending. The pending values are Compose
 * state, so setting them in onNewIntent recomposes AppRoot without recreating the activity.
 * onStart marks the UI visible, calls MessageService.startIfLoggedIn and starts the repository.
 * onStop clears visibility and the active peer.
 */
package com.obdavex.im

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.obdavex.im.core.AppGraph
import com.obdavex.im.sync.MessageService
import com.obdavex.im.ui.AppRoot
import com.obdavex.im.ui.ObdavexTheme

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field because result launchers must be registered before the activity
     * reaches STARTED; the grant result is ignored.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result not used */ }

    /** 从 Intent extras 读取（onCreate / onNewIntent），交给 AppRoot，消费后清空。 */
    private var pendingPeerId by mutableStateOf<String?>(null)
    private var pendingGroupId by mutableStateOf<String?>(null)
    private var pendingTab by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init returns immediately after its first call, so repeating it here after ObdavexApp costs
        // nothing.
        AppGraph.init(applicationContext)
        enableEdgeToEdge()
        readIntent(intent)
        requestNotificationPermission()
        setContent {
            ObdavexTheme {
                AppRoot(
                    pendingPeerId = pendingPeerId,
                    pendingGroupId = pendingGroupId,
                    pendingTab = pendingTab,
                    onConsumePending = { pendingPeerId = null; pendingGroupId = null; pendingTab = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return this newest intent rather than the original launch
        // intent.
        setIntent(intent)
        readIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        AppGraph.uiVisible = true
        MessageService.startIfLoggedIn(this)
        AppGraph.start()
    }

    override fun onStop() {
        AppGraph.uiVisible = false
        // Whenever the UI is hidden, the repository's active peer is reset to null.
        AppGraph.repo.setActivePeer(null)
        super.onStop()
    }

    private fun readIntent(i: Intent?) {
        val peerId = i?.getStringExtra(EXTRA_PEER_ID)
        val groupId = i?.getStringExtra(EXTRA_GROUP_ID)
        // A group id wins over a peer id, and a tab then overrides both. For example, extras
        // group_id=g1 and tab=t end with pendingTab=t and both ids null. If both ids are missing
        // or blank, earlier pending values stay as they were.
        when {
            !groupId.isNullOrBlank() -> { pendingGroupId = groupId; pendingPeerId = null; pendingTab = null }
            !peerId.isNullOrBlank() -> { pendingPeerId = peerId; pendingGroupId = null; pendingTab = null }
        }
        // 指定 tab 时优先，清空待打开的会话
        i?.getStringExtra(EXTRA_TAB)?.takeIf { it.isNotBlank() }?.let {
            pendingTab = it; pendingPeerId = null; pendingGroupId = null
        }
    }

    companion object {
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_TAB = "tab"
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions never
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
