/*
 * Entry point for game tracking calls, held in one shared instance. Each public method first sends
 * an SDKLog record when game flag 1048576 is set, noting whether a session token exists. Without a
 * token, character names, channel entry and level-ups are skipped, while leaveChannel always goes
 * through. Character names are sent as user data, channel calls go to TrackingImpl, and level-ups
 * are also logged to Facebook app events (when FacebookSdk.s() returns true) and Firebase
 * Analytics before the throttled server report.
 */
package com.dranoto.sdk.tracking;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.util.GameFlags;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SdkGlobals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingManager extends SdkGlobals {

  /**
   * Used both as the game flag that enables the SDK log and as the first argument to
   * SDKLog.Builder.
   */
  private static final int FLAG_LOG = 1048576;

  private final TrackingImpl trackingImpl;

  private TrackingManager() {
    trackingImpl = new TrackingImpl();
  }

  public static TrackingManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public void notifyCharacterName(final String serverId, final String characterName) {
    // A missing session token means the call is skipped; the SDK log is still sent first, so
    // skipped calls are recorded too.
    final boolean shouldLogin = getSdkState().getSessionToken() == null;
    if (GameFlags.hasFlag(FLAG_LOG)) {
      new SDKLog.Builder(FLAG_LOG, "notifyCharacterName")
          .put("userToken", !shouldLogin)
          .put("channel", serverId)
          .put("name", characterName)
          .build()
          .send(null);
    }
    if (shouldLogin) {
      Logger.logDebug("TrackingManager", "ignore character name tracking. need login");
      return;
    }
    try {
      // For server "s1" and name "Hero" the payload is {"character_added":["s1","Hero"]}.
      new UserData(
          new JSONObject().put("character_added", new JSONArray().put(0, serverId).put(1, characterName))).send(null);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void enterChannel(String channel) {
    final boolean shouldLogin = getSdkState().getSessionToken() == null;
    if (GameFlags.hasFlag(FLAG_LOG)) {
      new SDKLog.Builder(FLAG_LOG, "enterChannel")
          .put("channel", channel)
          .put("userToken", !shouldLogin)
          .build()
          .send(null);
    }
    if (shouldLogin) {
      Logger.logDebug("TrackingManager", "ignore channel tracking. need login");
      return;
    }
    trackingImpl.enterChannel(channel);
  }

  public void leaveChannel() {
    final boolean shouldLogin = getSdkState().getSessionToken() == null;
    if (GameFlags.hasFlag(FLAG_LOG)) {
      new SDKLog.Builder(FLAG_LOG, "leaveChannel")
          .put("userToken", !shouldLogin)
          .build()
          .send(null);
    }
    // Not gated on the session token, so heartbeats are stopped even after logout.
    trackingImpl.leaveChannel();
  }

  public void notifyLevelUp(final int level) {
    final boolean shouldLogin = getSdkState().getSessionToken() == null;
    if (GameFlags.hasFlag(FLAG_LOG)) {
      new SDKLog.Builder(FLAG_LOG, "notifyLevelUp")
          .put("userToken", !shouldLogin)
          .put("level", level)
          .build()
          .send(null);
    }
    if (shouldLogin) {
      Logger.logDebug("TrackingManager", "ignore level up tracking. need login");
      return;
    }
    if (FacebookSdk.s()) {
      final AppEventsLogger logger = AppEventsLogger.newLogger(PangApplication.getApplication());
      final Bundle bundle = new Bundle();

      bundle.putInt("fb_level", level);
      logger.logEvent("fb_mobile_level_achieved", bundle);
    }
    // A Firebase failure is only logged, so the server level report below still runs.
    try {
      Bundle bundle = new Bundle();
      bundle.putInt("level", level);

      FirebaseAnalytics.getInstance(PangApplication.getApplication()).logEvent("level_up", bundle);
    } catch (Exception e){
      Logger.logError("TrackingManager", "notifyLevelUp: firebase level logEvent fail." );
    }
    // TrackingImpl ignores this if enterChannel has not been called yet.
    trackingImpl.sendLevelUp(level);
  }

  /**
   * Holder class that creates the shared instance when getInstance first runs.
   */
  private static class InstanceHolder {

    private static final TrackingManager INSTANCE = new TrackingManager();
  }
}
