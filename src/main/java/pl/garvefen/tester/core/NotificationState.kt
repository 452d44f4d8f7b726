/*
 * Derives from notification flags whether posting works and which remedy to offer.
 */
package pl.garvefen.tester.core

data class NotificationState(val permission: Boolean, val globallyEnabled: Boolean, val channelEnabled: Boolean, val askedBefore: Boolean, val canExplain: Boolean) {
    val canPost: Boolean get() = permission && globallyEnabled && channelEnabled
    val action: NotificationAction get() = when {
        // Re-request only when never asked or explaining is allowed; a denied permission otherwise
        // falls to app settings.
        !permission && (!askedBefore || canExplain) -> NotificationAction.REQUEST_PERMISSION
        permission && globallyEnabled && !channelEnabled -> NotificationAction.CHANNEL_SETTINGS
        else -> NotificationAction.APP_SETTINGS
    }
}
