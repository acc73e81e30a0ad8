/*
 * Runs SDK requests on an AsyncTask worker thread and maps their JSON replies back onto the
 * request objects by reflection. execute starts a RequestAsync. Its doInBackground builds the URL
 * and, for POST, turns the @Param fields into a body with toJson, then sends it over
 * HttpURLConnection with the request's headers and reads the body of a 200 reply. fillObject,
 * mapObject and mapField then copy the JSON values into the request's fields. The request object
 * carries the outcome (responseCode, resultString, isHTTPSuccess) from the worker thread to
 * onPostExecute, which calls the listener's onSuccess or onFailure on the main thread unless the
 * request was cancelled.
 */
package com.dranoto.sdk.network;

import android.os.AsyncTask;

import com.dranoto.sdk.network.annotations.Cast;
import com.dranoto.sdk.network.annotations.DuplicateMapKey;
import com.dranoto.sdk.network.annotations.IgnoreMapping;
import com.dranoto.sdk.network.annotations.Key;
import com.dranoto.sdk.network.annotations.KeyInJSON;
import com.dranoto.sdk.network.annotations.MapKey;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.network.annotations.StringToBoolean;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SdkGlobals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@SuppressWarnings("UnusedDeclaration")
final class API extends SdkGlobals {

    private static final String TAG = API.class.getSimpleName();

    /**
     * Reads the whole stream as UTF-8 text in chunks of up to 1024 chars, then closes both the
     * reader and the stream. A null stream throws NullPointerException before anything is read.
     */
    public static final String readStream(final InputStream is) throws IOException {
        if (is == null) {
            throw new NullPointerException("input stream 이 null 입니다.");
        }
        final StringWriter stringWriter = new StringWriter();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        final char[] buffer = new char[1024];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            stringWriter.write(buffer, 0, n);
        }
        reader.close();
        is.close();
        return stringWriter.toString();
    }

    /**
     * The task handle is stored on the request so Request.cancel can reach it.
     * THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queueing on
     * AsyncTask's serial default executor.
     */
    static <T extends Request> void execute(final T request, final Request.OnRequestListener<T> listener) {
        request.task = new RequestAsync<T>(request, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The task's result type is the request itself: doInBackground fills in the same object and
     * hands it to onPostExecute.
     */
    private static class RequestAsync<T extends Request> extends AsyncTask<Void, Void, T> {

        private T request;
        private Request.OnRequestListener<T> listener;

        RequestAsync(T request, final Request.OnRequestListener<T> listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        protected T doInBackground(Void... params) {
            // request 객체로부터 url과 param 값을 받아온다.
            URL url;
            // A malformed URL returns the request unchanged, so isHTTPSuccess stays false and the
            // listener gets onFailure unless the request was cancelled.
            try {
                url = new URL(request.getUrl());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return request;
            }

            String param = null;
            // Only POST builds a body. If toJson throws, the error is printed and the request is
            // not sent, so onPostExecute reports onFailure.
            final boolean isPost = request.getMethod().equals(Request.POST);
            if (isPost) {
                try {
                    param = API.toJson(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    return request;
                }
            }

            String resultString = null;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url.openConnection();
                // Both timeouts are 20 s (Constants). Caching is turned off so every reply comes
                // from the server.
                con.setReadTimeout(Constants.READ_TIME_OUT);
                con.setConnectTimeout(Constants.TIME_OUT);
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setDefaultUseCaches(false);

                // Headers must be set before the output stream is opened or connect runs, because
                // HttpURLConnection refuses request properties once it is connected.
                applyRequestProperties(con, request);

                if (isPost) {

                    // A GET request keeps HttpURLConnection's default method and sends no body.
                    con.setRequestMethod(Request.POST);
                    con.setDoOutput(true);

                    // param is null when no @Param field had a value.
                    if (param != null) {
                        request.logMessage("param=" + param);
                        // Opening the output stream already connects, so the later connect() has
                        // no further effect for POST.
                        OutputStream os = con.getOutputStream();
                        OutputStreamWriter osw = new OutputStreamWriter(os);
                        osw.write(param);
                        osw.flush();
                        osw.close();
                        os.close();
                    }
                }
                con.connect();

                // This flag is set as soon as connect returns, before the response code is read.
                // It stays true even if getResponseCode then throws.
                request.isResponsed = true; // response 결과가 있는 것을 이제 구별 할 것

                request.responseCode = con.getResponseCode();
                // Only exactly 200 reads a body. Any other code, including another 2xx such as
                // 201, leaves resultString null, so the request ends in onFailure with
                // responseCode still set.
                if (request.responseCode == HttpURLConnection.HTTP_OK) {
                    resultString = API.readStream(con.getInputStream());
                } else {
                    // A reply without a body, such as 201 or 204, has no error stream.
                    final InputStream errorStream = con.getErrorStream();
                    request.logMessage(request.getUrl() + "\nerror = " + con.getResponseCode()
                            + "\n" + (errorStream != null ? API.readStream(errorStream) : ""));
                }
            } catch (IOException e) {
                // Timeouts and refused connections land here, and resultString stays null, so the
                // listener later gets onFailure.
                Logger.logDebugDev(TAG, request.getUrl());
                e.printStackTrace();
            } finally {
                // Runs on every path, including after an exception, so the connection is always
                // released.
                if (con != null) {
                    con.disconnect();
                }
            }

            // If parsing or mapping throws, isHTTPSuccess stays false and onResponseReceived is
            // skipped. The listener then gets onFailure even though resultString holds the raw
            // reply.
            if (resultString != null) {
                request.resultString = resultString;
                try {
                    if (request.enableMapping) {
                        JSONObject json = new JSONObject(resultString);
                        API.fillObject(request, json);
                    }
                    // This flag is set before onResponseReceived so an override, as in PSRequest,
                    // can read it or clear it with setHTTPSuccess(false) to turn the outcome into
                    // a failure.
                    request.isHTTPSuccess = true;
                    request.onResponseReceived();
                } catch (Exception e) {
                    e.printStackTrace();

                    request.logMessage(String.format("result = %s", resultString));
                }
            }
            return request;
        }

        @Override
        protected void onPostExecute(T result) {
            if (result.isCanceled || isCancelled()) {
                // cancel()을 호출한 이후에 결과가 지연이 된 상태로 사용자가 이미 알고 있으므로
                // 리스너로 알리지 않는다.
                return;
            }
            // Only results that reach a listener are marked, so isPostExecuted stays false for a
            // request cancelled before its listener ran.
            result.markPostExecuted();

            if (result.isHTTPSuccess) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            } else {
                if (listener != null) {
                    listener.onFailure(result);
                }
            }
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * invoke the parameter object from json data.
     */
    private static void mapObject(Object object, JSONObject data, Class<?> type, String parentKey) throws IllegalAccessException, InstantiationException {
        // Callers pass null for the first level. The recursion below passes the superclass
        // explicitly, so each level reads only the fields that class declares.
        if (type == null) {
            type = object.getClass();
        }

        // 계층에 관계없이 참조자의 클래스에서 변수를 가져와서 맵핑해준다.
        final Field[] fields = type.getDeclaredFields();
        for (final Field field : fields) {
            // Final fields are never written.
            if (!Modifier.isFinal(field.getModifiers())) {
                if (field.getAnnotation(IgnoreMapping.class) != null) {
                    continue;
                }
                // @Param fields hold values sent in the request, so the reply never overwrites
                // them.
                if (field.getAnnotation(Param.class) != null) {
                    continue;
                }

                // parentKey is only non-null for items of a LinkedHashMap field. Such an item's
                // @DuplicateMapKey field gets its group's key instead of a JSON value; for
                // example, each item in group "A" gets "A".
                if (parentKey != null && field.getAnnotation(DuplicateMapKey.class) != null) {
                    field.setAccessible(true);
                    field.set(object, parentKey);
                } else {
                    mapField(field, object, data);
                }
            }
        }

        // Only Request objects walk up the class chain, stopping before Request itself, so the
        // internal state fields there are never mapped. For a subclass of PSRequest, its own
        // fields are filled first, then PSRequest's (result, message, success). parentKey is not
        // passed upward.
        if (object instanceof Request) {
            // 추가적으로 상속받고 있는 클래스의 변수를 업데이트한다.
            Class<?> superType = type.getSuperclass();
            if (superType == Request.class) {
                return;
            }
            mapObject(object, data, superType, null);

        }
    }

    /**
     * Get the value of field from json data object.
     */
    private static void mapField(Field field, Object object, JSONObject data) throws IllegalAccessException, InstantiationException {

        // Get the field name.
        final Key keyAnn = field.getAnnotation(Key.class);
        // Without @Key the field name is the JSON key. A @Key with one name renames the key. A
        // @Key with several names is a path of nested objects: @Key({"a","b","c"}) reads
        // data.a.b.c.
        String keyName;
        String[] keys = null;
        if (keyAnn == null) {
            keyName = field.getName();
        } else {
            keys = keyAnn.value();
            keyName = keys[0];
            if (keys.length <= 1) {
                keys = null;
            }
        }

        if (keys == null) {
            // For a single key, a missing member or a JSON null leaves the field at its current
            // value.
            if (!data.has(keyName) || data.isNull(keyName)) {
                return;
            }
        }

        // Get the field type.
        final Class<?> fieldType = field.getType();
        field.setAccessible(true);
        Object fieldData = null;
        if (keys == null) {
            if (String.class == fieldType) {
                fieldData = !data.isNull(keyName) ? data.optString(keyName, null) : null;
            } else if (int.class == fieldType) {
                // The opt getters convert numeric strings, so "12" gives 12. A value that cannot
                // be converted gives 0 for int and long and NaN for float and double.
                fieldData = data.optInt(keyName);
            } else if (float.class == fieldType) {
                fieldData = (float) data.optDouble(keyName);
            } else if (long.class == fieldType) {
                fieldData = data.optLong(keyName);
            } else if (double.class == fieldType) {
                fieldData = data.optDouble(keyName);
            } else if (boolean.class == fieldType) { // 서버에서 true, false 로 안아오는 경우
                // With @StringToBoolean the field is true only when the JSON string equals the
                // annotation value exactly. With value "Y", "Y" gives true and "y" gives false.
                StringToBoolean valueAnn = field.getAnnotation(StringToBoolean.class);
                if (valueAnn == null) {
                    fieldData = data.optBoolean(keyName);
                } else {
                    fieldData = valueAnn.value().equals(data.optString(keyName));
                }
            } else if (ArrayList.class == fieldType) {
                // Only a JSON array fills an ArrayList field; any other value leaves the field
                // unchanged.
                final JSONArray jsonArr = data.optJSONArray(keyName);

                if (jsonArr == null) {
                    return;
                }
                final KeyInJSON inJsonAnn = field.getAnnotation(KeyInJSON.class);
                // The element type comes from the generic declaration, so the field must be
                // declared with a concrete argument such as ArrayList<String> or ArrayList<Item>.
                final Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                if (String.class == type) {
                    final ArrayList<String> list = new ArrayList<String>();
                    fieldData = list;
                    // str list
                    if (inJsonAnn == null) {
                        // key == null
                        for (int i = 0; i < jsonArr.length(); i++) {
                            // Each element is converted to text with optString, so numbers are
                            // stored as their string form.
                            list.add(jsonArr.optString(i));
                        }
                    } else {
                        // key != null
                        final String key = inJsonAnn.value();
                        for (int i = 0; i < jsonArr.length(); i++) {
                            // Elements that are not objects are skipped, so the list can be
                            // shorter than the array.
                            final JSONObject jsonChild = jsonArr.optJSONObject(i);
                            if (jsonChild != null) {
                                final String item = jsonChild.optString(key);
                                if (item != null) {
                                    list.add(item);
                                }
                            }
                        }
                    }
                } else {
                    // object list
                    final ArrayList<Object> list = new ArrayList<Object>();
                    fieldData = list;
                    for (int i = 0; i < jsonArr.length(); i++) {
                        // Element classes need a no-arg constructor reachable by newInstance. Each
                        // element is filled recursively, and elements that are not objects are
                        // left out of the list.
                        final Object item = type.newInstance();
                        JSONObject child = jsonArr.optJSONObject(i);
                        if (child != null) {
                            fillObject(item, child);
                            list.add(item);
                        }
                    }
                }
            } else if (JSONObject.class == fieldType) {
                // JSONObject and JSONArray fields receive the parsed value as it is.
                fieldData = data.optJSONObject(keyName);
            } else if (JSONArray.class == fieldType) {
                fieldData = data.optJSONArray(keyName);
            } else if (LinkedHashMap.class == fieldType) {
                // The JSON value must be an array of group objects. @MapKey names the group's key
                // member first and its item list second. With @MapKey({"name","points"}), the
                // array [{"name":"A","points":[{..},{..}]}] becomes the map "A" -> two items.
                final JSONArray jsonArray = data.optJSONArray(keyName);
                if (jsonArray == null) {
                    return;
                }
                final String[] mapKeys = field.getAnnotation(MapKey.class).value();

                final ParameterizedType mapType = (ParameterizedType) ((ParameterizedType) field
                        .getGenericType()).getActualTypeArguments()[1];

                final Class<?> mapListType = (Class<?>) mapType.getRawType(); // ArrayList
                // The field must be declared LinkedHashMap<String, ArrayList<Item>>. Any other
                // value type returns here and leaves the field unchanged.
                if (String.class == mapListType || ArrayList.class != mapListType) {
                    return;
                }
                // type array as ArrayList
                final LinkedHashMap<String, ArrayList<Object>> map = new LinkedHashMap<String, ArrayList<Object>>();
                fieldData = map;
                final Class<?> type = (Class<?>) mapType.getActualTypeArguments()[0];
                if (String.class == type) {
                    // A list of strings returns before the field is set, so the field keeps its
                    // current value.
                    return;
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final ArrayList<Object> list = new ArrayList<Object>();
                        final JSONObject jsonObject = jsonArray.optJSONObject(i);
                        // A group that is not an object, or has no list, is skipped.
                        if (jsonObject == null || jsonObject.optJSONArray(mapKeys[1]) == null) {
                            continue;
                        }
                        final String sourcePointStr = jsonObject.optString(mapKeys[0]);
                        final JSONArray pointList = jsonObject.optJSONArray(mapKeys[1]);

                        for (int j = 0; j < pointList.length(); j++) {
                            final Object item = type.newInstance();
                            JSONObject json = pointList.optJSONObject(j);
                            // The item type is passed explicitly together with the group key. This
                            // fills the item's own declared fields and its @DuplicateMapKey field,
                            // but not fields inherited from its superclasses.
                            mapObject(item, json, type, sourcePointStr);

                            list.add(item);
                        }
                        // Groups keep their array order. A repeated group key replaces the earlier
                        // list.
                        map.put(sourcePointStr, list);
                    }
                }
            } else if (fieldType.isPrimitive()) {
                // The remaining primitives (byte, short, char) are not mapped.
                return;
            } else {
                // object
                final JSONObject jsonData = data.optJSONObject(keyName);
                if (jsonData == null) {
                    return;
                }
                fieldData = field.getType().newInstance();
                fillObject(fieldData, jsonData);
            }
        } else {
            // 다중 depth 로 들어가야 할때
            JSONObject jsonObject = data;
            // Every key except the last must name a nested object; a missing level leaves the
            // field unchanged. The last key is always read as a string, with null when it is
            // absent.
            for (int i = 0; i < keys.length - 1; i++) {
                jsonObject = jsonObject.optJSONObject(keys[i]);
                if (jsonObject == null) {
                    return;
                }
            }
            fieldData = jsonObject.optString(keys[keys.length - 1], null);
        }
        // Boxed values are unboxed by Field.set for primitive fields.
        field.set(object, fieldData);
    }

    // Param 어노테이션이 붙은 변수를 JSON 문자열로 만든다.
    private static String toJson(final Object object) throws IllegalAccessException, JSONException {
        // Tracks whether any field was written, so a request without parameter values returns null
        // and sends no body.
        boolean writeJson = false;
        // Only the fields declared by the runtime class are read, so @Param fields declared in a
        // superclass are not included.
        final Field[] fields = object.getClass().getDeclaredFields();

        final JSONStringer json = new JSONStringer();
        json.object();
        for (final Field field : fields) {
            // Param 어노테이션을 찾아서 처리
            final Param paramAnn = field.getAnnotation(Param.class);
            if (paramAnn != null) {
                field.setAccessible(true);
                final boolean isPrimitive = field.getType().isPrimitive();
                // Null object fields are left out of the JSON. Primitive fields are always
                // written, including 0 and false.
                if (!isPrimitive && field.get(object) == null) { // Primitive 변수가 아닌데 null 일때는 넘어감
                    continue;
                }
                // An empty @Param value falls back to the field name as the JSON key.
                String keyName = paramAnn.value();
                if (keyName.equals("")) {
                    keyName = field.getName();
                }
                Class<?> type;
                // @Cast only chooses which branch writes the value. The getter still reads the
                // field itself, so the two types must be compatible: @Cast(long.class) on an int
                // field writes the value through getLong.
                final Cast castAnnotation = field.getAnnotation(Cast.class);
                if (castAnnotation == null) {
                    type = field.getType();
                } else {
                    type = castAnnotation.value();
                }

                json.key(keyName);
                if (type == int.class) {
                    json.value(field.getInt(object));
                } else if (type == long.class) {
                    json.value(field.getLong(object));
                } else if (type == boolean.class) {
                    json.value(field.getBoolean(object));
                } else if (type == float.class) {
                    json.value(field.getFloat(object));
                } else if (type == double.class) {
                    json.value(field.getDouble(object));
                } else if (type == JSONArray.class) {
                    // JSONArray and JSONObject values are re-parsed from their string form so they
                    // nest as JSON instead of as quoted strings.
                    json.value(new JSONArray(String.valueOf(field.get(object))));
                } else if (type == JSONObject.class) {
                    json.value(new JSONObject(String.valueOf(field.get(object))));
                } else if (type == String.class) {
                    json.value(field.get(object));
                } else if (field.get(object) == null) {
                    json.value(null);
                } else {
                    // Any other object is written as a nested JSON object built recursively from
                    // its own @Param fields.
                    json.value(new JSONObject(toJson(field.get(object))));
                }

                writeJson = true;
            }
        }
        json.endObject();

        return writeJson ? json.toString() : null;
    }

    /**
     * Fill data to the parameter object.
     */
    private static void fillObject(final Object object, final JSONObject jsonData)
            throws IllegalAccessException, InstantiationException {

        // Entry point for mapping: no explicit type and no group key, so mapping starts at the
        // object's runtime class.
        mapObject(object, jsonData, null, null);
    }

    /**
     * Copies each header onto the connection. A null or empty map sets nothing.
     */
    private static void applyRequestProperties(HttpURLConnection con, Request request) {
        Map<String, String> requestProperties = request.getRequestProperties();
        if (requestProperties == null || requestProperties.size() == 0) {
            return;
        }
        for (String header : requestProperties.keySet()) {
            con.setRequestProperty(header, requestProperties.get(header));
        }
    }

    /**
     * Read by PSRequest's static initializer for the API key header.
     */
    static String getApiKey() {
        return getSdkState().getApiKey();
    }

    static SdkState getConfig() {
        return getSdkState();
    }

}
