/*
 * Sends a periodic channel heartbeat and throttled level reports through a Handler created on the
 * thread of the first enterChannel call. enterChannel registers for pause and resume callbacks,
 * creates or re-targets the handler, and sends a heartbeat at once. Each successful reply
 * schedules the next heartbeat after the server's seconds, with -1 meaning the random fallback
 * period. onPause drops any pending heartbeat, and onResume reschedules it with the last delay. A
 * level is reported only when it is higher than the last level sent.
 */
package com.dranoto.sdk.tracking;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.InTheChannel;
import com.dranoto.sdk.network.vo.LeaveChannel;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.util.ChannelManager;
import com.dranoto.sdk.util.Logger;

import java.util.Random;

import org.json.JSONException;

public final class TrackingImpl implements ChannelManager.ChannelListener {

  private static final int MESSAGE_HEARTBEAT = 0;
  private static final int MESSAGE_LEVEL = 1;

  /**
   * Stays null until the first enterChannel; level-ups, pauses and resumes before that are
   * ignored.
   */
  private ChannelHandler channelHandler;

  TrackingImpl() {
  }

  @Override
  public void onPause() {
    if (channelHandler != null) {
      channelHandler.cancelHeartbeat();
    }
  }

  @Override
  public void onResume() {
    if (channelHandler != null) {
      channelHandler.resumeHeartbeat();
    }
  }

  void sendLevelUp(int level) {
    if (channelHandler == null) {
      Logger.logDebug("TrackingImp", "ignore level up, enterChannel was not called.");
      return;
    }
    channelHandler.scheduleLevelReport(level);
  }

  void enterChannel(String channel) {
    ChannelManager.getInstance(PangApplication.getApplication()).register(this);
    if (channelHandler == null) {
      channelHandler = new ChannelHandler(channel);
    } else {
      channelHandler.updateChannel(channel);
    }
    // Dropping any queued heartbeat before sending one immediately keeps a single heartbeat chain
    // running after re-entering.
    channelHandler.removeMessages(MESSAGE_HEARTBEAT);
    channelHandler.sendEmptyMessage(MESSAGE_HEARTBEAT);
  }

  void leaveChannel() {
    if (channelHandler != null) {
      // Only stops the heartbeat, also for a later onResume. The handler and its last reported
      // level are kept for a later enterChannel.
      channelHandler.removeMessages(MESSAGE_HEARTBEAT);
      channelHandler.heartbeatDelay = 0;
    }
    // Sent whether or not a channel was ever entered.
    new LeaveChannel().send(null);
    Logger.logDebug("TrackingImp", "leave channel");
  }

  private static final class ChannelHandler extends Handler {

    private InTheChannel channel;
    /**
     * Last delay in seconds given by the server; 0 means stopped, which makes onResume schedule
     * nothing and level reports go out without throttling.
     */
    private int heartbeatDelay;
    private int heartbeatInterval;
    private Request.OnRequestListener<InTheChannel> channelListener;
    private int lastLevel;
    private int pendingLevel;
    private long lastLevelTime;

    private ChannelHandler(String channel) {
      // Fallback heartbeat period in seconds, used when the server answers -1.
      heartbeatInterval = new Random().nextInt(240) + 180;
      this.channel = new InTheChannel(channel);
      this.channelListener = new Request.OnRequestListener<InTheChannel>() {
        @Override
        public void onFailure(InTheChannel vo) {
        }

        @Override
        public void onSuccess(InTheChannel vo) {
          if (vo.isSuccess()) {
            // A failed request or an unsuccessful reply schedules nothing, so heartbeats stop
            // until enterChannel or onResume starts them again.
            scheduleHeartbeat(vo.getData().getNextSec());
          }
        }
      };
    }

    private void cancelHeartbeat() {
      removeMessages(MESSAGE_HEARTBEAT);
    }

    private void scheduleHeartbeat(int time) {
      // Stored even for 0 or other values; only a positive value or -1 sends a message, so
      // anything else ends the chain.
      heartbeatDelay = time;
      if (time > 0) {
        sendMessageDelayed(obtainMessage(MESSAGE_HEARTBEAT), time * 1000);
      } else if (time == -1) {
        sendMessageDelayed(obtainMessage(MESSAGE_HEARTBEAT),
            heartbeatInterval * 1000);
      }
    }

    private void updateChannel(String channel) {
      this.channel.setChannel(channel);
    }

    private void resumeHeartbeat() {
      // Restarts with the full last delay, not the time that was left when onPause ran.
      scheduleHeartbeat(heartbeatDelay);
    }

    private void scheduleLevelReport(final int level) {
      this.pendingLevel = level;

      // Level reports are throttled to a third of the heartbeat period.
      long delay;
      if (heartbeatDelay > 0) {
        // With a 60-second heartbeat the throttle is 20000 ms; if the last report went out 5000 ms
        // ago, the new one waits 15000 ms.
        delay = (heartbeatDelay * 1000 / 3);
      } else if (heartbeatDelay == -1) {
        delay = (heartbeatInterval * 1000) / 3;
      } else {
        delay = 0;
      }

      final Message message = obtainMessage(MESSAGE_LEVEL);
      // The wait is shortened by the gap since the previous report's timestamp and clamped at
      // zero. The timestamp is when this report goes out.
      final long now = SystemClock.uptimeMillis();
      // If the previous report is still queued for 15000 ms from now, the gap is negative and the
      // wait becomes 20000 + 15000 = 35000 ms.
      long remainTime = delay - (now - lastLevelTime);
      if (remainTime < 0) {
        remainTime = 0;
      }
      lastLevelTime = now + remainTime;
      sendMessageDelayed(message, remainTime);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_HEARTBEAT:
          channel.send(channelListener);
          break;
        case MESSAGE_LEVEL:
          // pendingLevel always holds the newest level, so the first queued message to fire
          // reports it, and the reset to 0 makes later messages send nothing.
          if (pendingLevel > lastLevel) {
            try {
              new UserData("{\"level\":" + pendingLevel + "}" ).send(null);
            } catch (JSONException e) {
              e.printStackTrace();
              // Returning here skips removeMessages, so any later queued level messages stay and
              // try again.
              return;
            }
            lastLevel = pendingLevel;
            pendingLevel = 0;
          }
          // Drops the other queued level messages, so a burst of level-ups produces one report.
          removeMessages(MESSAGE_LEVEL);
        default:
          break;
      }
    }
  }
}
