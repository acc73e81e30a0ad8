/*
 * Log request that sends the device UUID and a log string, which the nested Builder can produce as
 * JSON text. Builder seeds FLAG, TAG and the application's package name, then collects extra key
 * and value pairs. build stamps a time of day in the Asia/Seoul zone before wrapping the JSON text
 * in a new SDKLog. isLanguageAppended returns false for this request.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class SDKLog extends PSRequest<SDKLog> {
    @Param
    private String device_uuid;
    @Param
    private String log;

    public SDKLog(final String log) {
        // Identified by device UUID rather than a session token; the class has no isRequestBlocked
        // override.
        this.device_uuid = getConfig().getDeviceUuid();
        this.log = log;
    }

    @Override
    protected boolean isLanguageAppended() {
        return false;
    }

    @Override
    protected String getPath() {
        return SDK_LOG;
    }

    public static class Builder {
        private JSONObject json;

        public Builder(int flag, final String tag) {
            json = new JSONObject();
            try {
                // If put throws, the JSONObject keeps whatever entries were added before the
                // failure, and the builder is still usable.
                json.put("FLAG", flag)
                        .put("TAG", tag)
                        .put("package", PangApplication.getApplication().getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public Builder put(String k, int v) {
            try {
                // A JSONException is swallowed, so a rejected key or value leaves json unchanged
                // and chaining continues. The two put overloads below do the same.
                json.put(k, v);
            } catch (JSONException ignored) {
            }
            return this;
        }

        public Builder put(String k, String v) {
            try {
                json.put(k, v);
            } catch (JSONException ignored) {
            }
            return this;
        }

        public Builder put(String k, boolean v) {
            try {
                json.put(k, v);
            } catch (JSONException ignored) {
            }
            return this;
        }

        public SDKLog build() {
            try {
                // Only hours, minutes and seconds are recorded, with no date; for example
                // 14:05:09.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
                format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                json.put("time",
                        format
                                .format(GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).getTime()));
            } catch (JSONException ignored) {
            }
            // build writes "time" into the builder's own json, so a second build overwrites the
            // earlier time and returns a second SDKLog built from the same entries.
            return new SDKLog(json.toString());
        }
    }
}
