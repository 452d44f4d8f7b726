/*
 * Lists the remedies NotificationState.action chooses between for notification access.
 */
package pl.garvefen.tester.core

enum class NotificationAction {
    REQUEST_PERMISSION,
    APP_SETTINGS,
    CHANNEL_SETTINGS
}
