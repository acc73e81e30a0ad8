/*
 * Hands out this app's Firebase instance-ID token to callers through callbacks, starting at most
 * one lookup at a time and queueing callbacks until it finishes. requestToken and the completion
 * listener share the ready flag, the cached token and the receiver list, and both work under this
 * object's lock. Once the lookup completes, every queued receiver is called once and later
 * requests are answered at once from the cache.
 */
package com.dranoto.sdk.fcm;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.util.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FcmTokenRequestHelper {
	private static final String TAG = "FcmTokenRequestHelper";

	private volatile Task<InstanceIdResult> tokenTask = null;
	private List<PangSdk.OnFcmTokenReceiver> receivers = Collections.synchronizedList(new LinkedList<PangSdk.OnFcmTokenReceiver>());
	private volatile boolean ready;
	private volatile String token;
	/**
	 * Runs under the same lock as requestToken, so a callback cannot be queued between the loop
	 * below and the clear and then be missed.
	 */
	private final OnCompleteListener<InstanceIdResult> tokenListener = new OnCompleteListener<InstanceIdResult>() {
		@Override
		public void onComplete(Task<InstanceIdResult> task) {
			synchronized (FcmTokenRequestHelper.this) {
				// Stays set from here on, so every later request gets this same cached token,
				// which is null if the lookup failed or had no result.
				ready = true;
				tokenTask = task;
				if (tokenTask.isSuccessful()) {
					InstanceIdResult id = tokenTask.getResult();
					if (id != null) {
						token = id.getToken();
					}
				} else {
					Logger.logError(TAG, "fcm getInstanceId() fail");
					if (task.getException() != null) {
						task.getException().printStackTrace();
					}
				}
				// hand the result to every waiting receiver
				for (PangSdk.OnFcmTokenReceiver r : receivers) {
					r.onReceived(token);
				}
				// Each receiver is called once; later callers are answered through the ready
				// branch instead.
				receivers.clear();
			}
		}
	};

	public synchronized void requestToken(PangSdk.OnFcmTokenReceiver callback) {
		if (ready) {
			callback.onReceived(token);
			return;
		}
		receivers.add(callback);
		// Only the first pending request starts the lookup; later ones just wait in the queue.
		if (tokenTask == null) {
			try {
				tokenTask = FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getInstanceId();
				tokenTask.addOnCompleteListener(tokenListener);
			} catch (Exception e) {
				e.printStackTrace();
				callback.onReceived(null);
			}
		}
	}
}
