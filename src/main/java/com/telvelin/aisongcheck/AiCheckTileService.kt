/*
 * Quick Settings tile: a tap opens MainActivity and collapses the panel, passing an immutable
 * PendingIntent on Android 14 and later and the plain Intent before that.
 */
package com.telvelin.aisongcheck

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

/**
 * Quick Settings tile. Tapping it opens the app.
 */
class AiCheckTileService : TileService() {

    override fun onClick() {
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP brings
        // back an existing MainActivity instead of stacking another on top of it.
        val launch = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val pending = PendingIntent.getActivity(
                this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            startActivityAndCollapse(pending)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(launch)
        }
    }
}
