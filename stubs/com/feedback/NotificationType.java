/*
 * Stand-in for the old Umeng feedback SDK's com.feedback.NotificationType.
 * The SDK jar is served by no registry, so this project carries this plain
 * replacement with only what LockSettings calls.
 */
package com.feedback;

public enum NotificationType
{
	NotificationBar
}
