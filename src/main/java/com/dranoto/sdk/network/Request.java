package com.dranoto.sdk.network;

import android.os.AsyncTask;

import com.dranoto.sdk.network.annotations.IgnoreMapping;

import java.util.HashMap;
import java.util.Map;

public abstract class Request extends Constants.URL {

    protected static String GET = "GET";
    protected static String POST = "POST";

    /* 기록 변수 시작 */
    @IgnoreMapping
    String resultString; // response result 를 기록해두는 변수
    /* 기록 변수 끝 */
    /* 상태 변수 시작 */
    @IgnoreMapping
    AsyncTask task;
    @IgnoreMapping
    boolean isHTTPSuccess;
    @IgnoreMapping
    int responseCode = -1;
    /**
     * Written by cancel() on the caller's thread and read in onPostExecute.
     */
    @IgnoreMapping
    volatile boolean isCanceled;
    @IgnoreMapping
    private boolean isPostExecuted; // OnRequestListener가 호출되지 않은 상태로 request가 취소됐는지 아닌지.
    @IgnoreMapping
    boolean isResponsed; // response가 있었는지 구분 하기 위해서 사용
    /**
     * 통신을 할 때 자동으로 mapping 시킬지 정하는 옵션.
     */
    @IgnoreMapping
    boolean enableMapping = true;
    /* 상태 변수 끝 */

    @IgnoreMapping
    private Map<String, String> requestPropertyMap;

    /**
     * Return URL of each request. The class extending this should be implemented it.
     * <p/>
     *
     * @return URL
     */
    public abstract String getUrl();

    /*
     * NOTE override 해서 사용
     */
    protected void logMessage(String message) {
    }

    /**
     * Only POST sends a body. Any other value makes the connection use GET.
     */
    protected String getMethod() {
        return POST;
    }

    protected void setRequestProperties(Map<String, String> map) {
        // The map is copied, so later changes to the caller's map do not reach this request.
        requestPropertyMap = new HashMap<String, String>();
        requestPropertyMap.putAll(map);
    }

    Map<String, String> getRequestProperties() {
        return requestPropertyMap;
    }

    protected void onResponseReceived() { /*NOTE override해서 사용*/}

    /**
     * True only for requests whose result was handed to the listener stage.
     */
    void markPostExecuted() {
        isPostExecuted = true;
    }

    protected void setHTTPSuccess(boolean isSuccess) {
        isHTTPSuccess = isSuccess;
    }

    public void cancel() {
        // The flag is set first, so the listener stays silent even if the task has already
        // finished its background work, or has not been created yet.
        isCanceled = true; // cancel() 은 달았지만 취소가 되지 않은 상태에 대한 처리를 해주기 위해서 필요한 변수
        if (task != null && ! task.isCancelled()) {
            task.cancel(true);
        }
    }

    public interface OnRequestListener<T extends Request> {
        void onSuccess(T request);
        void onFailure(T request);
    }

}
