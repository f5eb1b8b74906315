/*
 * Stand-in for the old Umeng feedback SDK's com.feedback.UMFeedbackService.
 * The SDK jar is served by no registry and its feedback server can't be had here,
 * so each call only logs what it was asked, with the caller's package name.
 */
package com.feedback;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService
{
	
	private static final String TAG = "UMFeedbackService";
	
	public static void enableNewReplyNotification(Context context, NotificationType type)
	{
		Log.i(TAG, context.getPackageName() + ": new-reply notification enabled as " + type);
	}
	
	public static void openUmengFeedbackSDK(Context context)
	{
		Log.i(TAG, context.getPackageName() + ": feedback screen asked for");
	}
	
}
