/*
 * Initializes the shared dependency graph and notification channels once, when the application
 * process starts.
 */
package com.obdavex.im

import android.app.Application
import com.obdavex.im.core.AppGraph
import com.obdavex.im.sync.Notifier

class ObdavexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppGraph.init(this)
        Notifier.createChannels(this)
    }
}
