/*
 * Supplies a Builder that subclasses the platform Notification.Builder and adds nothing beyond its
 * constructor.
 */
package com.qihoo.appstore.updatelib;

import android.app.Notification;
import android.content.Context;

/**
 * NotificationHelper使用的通知构建器，基于系统的Notification.Builder
 */
class NotificationCompat {

	static class Builder extends Notification.Builder {

		Builder(Context context) {
			super(context);
		}
	}
}
