/*
 * Holds the shared string keys for the notification channel, the notification group, the inline
 * reply input, the compose screen's intent action, and the thread-id and sender extras. The code
 * that builds an intent and the receiver that reads it must use the same constant.
 */
package com.lorroria.android.ebp.helpers;

public class MyConstant {
    public static final String ANDROID_CHANNEL_ID = "com.lorroria.android.ebp.notificationChannel";
    public static final String ANDROID_CHANNEL_NAME = "Default";
    public static final String GROUP_KEY_SMS = "com.lorroria.android.ebp.notification";
    public static final String KEY_TEXT_REPLY = "ebp.notification.reply";
    public static final String KEY_ACTION_COMPOSE_SMS_ACTIVITY = "com.lorroria.android.ebp.sms.ComposeSmsActivity";
    public static final String KEY_EXTRA_THREAD_ID_ON_MARK_READ = "com.lorroria.android.ebp.notification.action.markread.threadId";
    public static final String KEY_EXTRA_THREAD_ID_ON_DISMISSED = "com.lorroria.android.ebp.notification.threadId";
    public static final String KEY_EXTRA_SENDER_ON_REPLY = "com.lorroria.android.ebp.notification.action.reply.sender";
}
