/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived picks the
 * title and content, preferring a per-language pair from the "locale" JSON. It chooses a channel
 * from the "channel" JSON on Android O and later and points the tap at NotificationEventActivity,
 * carrying the "extra" payload and "id". It then posts the notification under the numeric
 * "sortID". The payload key used here is the one that getExtraPayload reads back.
 */
package com.dranoto.sdk.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.util.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PangSdkMessagingService extends FirebaseMessagingService {
	private static final String TAG = "PangGameFirebaseMessagi";

	/**
	 * An empty id or name, or the id "dranoto", selects the "dranoto" channel with the localized
	 * default name. A channel is created only once per id, so a later name sent for an existing id
	 * is ignored.
	 */
	private Notification.Builder createNotificationBuilder(NotificationManager manager, String id, String fallbackName) {
		String name;
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(fallbackName) || "dranoto".equalsIgnoreCase(id)) {
			id = "dranoto";
			name = getString(R.string.default_notification_channel_name);
		} else {
			name = fallbackName;
		}
		// Created with default importance; the system keeps a channel's settings once it exists.
		if (manager.getNotificationChannel(id) == null) {
			manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
		}
		return new Notification.Builder(this, id);
	}

	/**
	 * Reads the payload that onMessageReceived put into the tap intent.
	 */
	@Deprecated
	public static String getExtraPayload(Activity activity) {
		return getExtraPayload(activity.getIntent());
	}

	@Deprecated
	public static String getExtraPayload(Intent intent) {
		return intent.getStringExtra("com.dranoto.sdk.EXTRA_PAYLOAD");
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Logger.logDebug(TAG, "onMessageReceived");
		Map<String, String> data = message.getData();
		if (data == null) {
			Logger.logDebug(TAG, "onMessageReceived: data is null");
			return;
		}

		String title = data.get("title");
		String content = data.get("content");

		String lang = PangSdk.getInstance().getLanguage();
		String localesJson = data.get("locale");
		// The value is a JSON object keyed by language, each holding a title and a content, e.g.
		// {"en":["Hi","Body"]} gives title "Hi" and content "Body" when the language is "en". A
		// missing language key throws and is caught, keeping the top-level title and content.
		if (localesJson != null) {
			try {
				JSONObject jsonObject = new JSONObject(localesJson);
				JSONArray titleAndContent = jsonObject.getJSONArray(lang);
				// A language entry with fewer than two items drops the whole message.
				if (titleAndContent.length() < 2) {
					Logger.logDebugDev(TAG, "onMessageReceived: " + lang + " = length < 2");
					return;
				}
				title = titleAndContent.optString(0);
				content = titleAndContent.optString(1);
			} catch (Exception e) {}
		}
		// Without content nothing is posted; a missing title is filled in below instead.
		if (TextUtils.isEmpty(content)) {
			Logger.logDebugDev(TAG, "onMessageReceived: lang = " + title + ", content is empty");
			return;
		}

		String contentTitle = title;
		if (TextUtils.isEmpty(contentTitle)) {
			// Falls back to the app's label as the title.
			contentTitle = (String) getApplicationInfo().loadLabel(getPackageManager());
		}

		NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = null;
			String channelId = null;
			try {
				// A missing "channel" makes this throw, and missing keys give empty strings from
				// optString; both cases lead to the default channel.
				JSONObject channel = new JSONObject(data.get("channel"));
				channelId = channel.optString("id");
				channelName = channel.optString("name");
			} catch (Exception e) {}
			builder = createNotificationBuilder(notiManager, channelId, channelName);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent intent = new Intent(this, NotificationEventActivity.class);
		PendingIntent pendingIntent = null;
		String extra = data.get("extra");
		if (extra != null) {
			intent.putExtra("com.dranoto.sdk.EXTRA_PAYLOAD", extra);
		}
		String id = data.get("id");
		if (id != null) {
			intent.putExtra("id", id);
		}
		// The request code follows the sortID, so each notification's tap keeps its own message;
		// with FLAG_UPDATE_CURRENT a later message with the same sortID replaces the extras.
		pendingIntent = PendingIntent.getActivity(this, String.valueOf(data.get("sortID")).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT, null);

		Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle()
				.bigText(content);

		builder
			.setContentText(content)
			.setContentTitle(contentTitle)
			.setStyle(bigTextStyle)
			.setShowWhen(true)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true);

		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent);
		}

		int sortId;
		try {
			// sortID is also the notification id, so a later message with the same sortID replaces
			// the shown one. A missing or non-numeric value gives 0, so such messages all replace
			// one another.
			sortId = Integer.parseInt(data.get("sortID"));
		} catch (Exception e) {
			sortId = 0;
		}

		// getIdentifier returns 0 when the app ships no such drawable, which selects the app's own
		// icon.
		int smallIconRes = getResources().getIdentifier("dranoto_sdk_push_icon", "drawable", getPackageName());
		builder.setSmallIcon(smallIconRes == 0 ? getApplicationInfo().icon : smallIconRes);

		int largeIconRes = getResources().getIdentifier("dranoto_sdk_push_icon_large", "drawable", getPackageName());
		// The large icon is optional and set only when the app provides the drawable.
		if (largeIconRes > 0) {
			Drawable drawable = getResources().getDrawable(largeIconRes);
			Bitmap icon;
			if (drawable instanceof BitmapDrawable) {
				icon = ((BitmapDrawable) drawable).getBitmap();
			} else { // a vector or other drawable is drawn at the large icon's size
				icon = Bitmap.createBitmap(getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
						getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), Bitmap.Config.ARGB_8888);
				drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
				drawable.draw(new Canvas(icon));
			}
			builder.setLargeIcon(icon);
		}

		try {
			// Posting failures are only printed, so a bad notification never ends the service call
			// with an exception.
			notiManager.notify(sortId, builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNewToken(String token) {
		// The new token is only logged here.
		Logger.logDebugDev(TAG, "onNewToken: " + token);
	}
}
