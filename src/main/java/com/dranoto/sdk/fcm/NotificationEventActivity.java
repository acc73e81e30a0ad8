/*
 * Opens when a pushed notification is tapped, with no screen of its own. It reports the open
 * event, reports the click when the notification id is positive, and stores the message's extra
 * payload in preferences. It then launches the app if none of its screens is current, and
 * finishes.
 */
package com.dranoto.sdk.fcm;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.dranoto.sdk.ActivityIntents;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.network.vo.PushClicked;

public final class NotificationEventActivity extends ActivityIntents {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PangSdk.getInstance().notifyEvent("open_from_notification", null);

		String extra = PangSdkMessagingService.getExtraPayload(this);
		String notiId = getIntent().getStringExtra("id");
		int notiIdInt;
		try {
			// A missing id is null and fails to parse like any other bad value, so it becomes -1
			// and no click is reported.
			notiIdInt = Integer.parseInt(notiId);
		} catch (Exception e) {
			notiIdInt = -1;
		}
		if (notiIdInt > 0) {
			new PushClicked(notiIdInt).send(null);
		}

		// Stored even when null, so a tap on a message without an extra still overwrites any
		// earlier payload.
		getPreferences().setExtraNotificationEvent(extra);

		// start the app if none of its screens is open
		final ComponentName componentName = PangApplication.getCurrentComponentName();
		if (componentName == null) {
			try {
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				startActivity(launchIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Finishes at once in every case, whether or not the app was launched above.
		finish();
	}
}
