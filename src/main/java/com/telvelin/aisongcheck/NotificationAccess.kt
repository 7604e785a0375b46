package com.telvelin.aisongcheck

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/** Helpers around the special "Notification access" permission. Only that grants the media-session read. */
object NotificationAccess {

    /**
     * This is true if any listener of this package is enabled, not only MediaNotificationListener.
     */
    fun isEnabled(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    /**
     * Opens the system screen where the user toggles "Notification access" for AI Check.
     * Tries this app's detail screen first; if that can't be opened, falls back to the full list.
     */
    fun openSettings(context: Context) {
        // The flattened component name tells the detail screen which listener to show.
        val cn = ComponentName(context, MediaNotificationListener::class.java)
        val detail = Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
            .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", cn.flattenToString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Failures such as a missing detail screen are swallowed here. The full list screen is
        // then opened instead. NEW_TASK lets a non-Activity context start either screen.
        val opened = runCatching { context.startActivity(detail) }.isSuccess
        if (!opened) {
            context.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
