package com.telvelin.aisongcheck

import android.service.notification.NotificationListenerService

/**
 * Empty on purpose. This class exists only so Android will surface the app in "Notification
 * access" settings; it never handles a notification itself. Track detection goes through
 * [android.media.session.MediaSessionManager.getActiveSessions], which requires this listener
 * to be enabled.
 */
class MediaNotificationListener : NotificationListenerService()
