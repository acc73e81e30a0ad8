/*
 * Base class for store-specific billing implementations. Its static helpers delegate to the
 * BillingPayloads builders so subclasses can build encrypted receipt and billing payloads and
 * plain order JSON. notifyError turns a numeric error code into a fixed message and hands both to
 * the subclass's reportError.
 */
package com.dranoto.sdk.billing;

import com.dranoto.sdk.ActivityIntents;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StoreBillingBase extends ActivityIntents implements BillingApi {

    /**
     * Encrypts a caller-built string and returns JSON with "key" and "data", the same output as
     * BillingPayloads.encryptPayload.
     */
    protected static String encryptPayload(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return BillingPayloads.encryptPayload(data);
    }

    protected static String buildReceiptPayload(String market, JSONArray receipt, String userToken) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Returns the encrypted "key"/"data" JSON wrapping market, receipt array and user token.
        return BillingPayloads.buildReceiptPayload(market, receipt, userToken);
    }

    /**
     * orderId is stored under "o" and channel under "c". The result is plain JSON and is not
     * encrypted.
     */
    protected static JSONObject buildOrderJson(String orderId, String channel) throws JSONException {
        return BillingPayloads.buildOrderJson(orderId, channel);
    }

    /**
     * billingToken is stored as "billing_token" and receipt as "receipt", and both are encrypted
     * together.
     */
    protected static String buildBillingPayload(String billingToken, String receipt) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return BillingPayloads.buildBillingPayload(billingToken, receipt);
    }

    /**
     * Maps the code to a message, then always calls reportError once with the original code. For
     * example, 1002 sends "network error", and 9999 sends "Unknown error" with 9999 kept as the
     * code.
     */
    protected void notifyError(final int errorCode) {
        String message;

        // The codes cover both local failures (1 to 5, 10, 12, 20) and service or network failures
        // (500, 510, 520, 1001, 1002).
        switch (errorCode) {
            case 12:
                message = "Invalid product id";
                break;

            case 1002:
                message = "network error";
                break;

            case 520:
                message = "need to update OneStore service app";
                break;

            case 20:
                message = "Parsing error : query result data";
                break;

            case 10:
                message = "Parsing error : purchase result data";
                break;

            case 2:
                message = "Parameter is null";
                break;

            case 3:
                message = "Parsing error : payload";
                break;

            case 4:
                message = "Product id is null";
                break;

            case 5:
                message = "not found purchase key in string resources";
                break;

            case 510:
                message = "Abnormal app requested purchase";
                break;

            case 1:
                message = "Service disconnected";
                break;

            case 1001:
                message = "server error";
                break;

            case 500:
                message = "Unable to connect to one store service";
                break;

            default:
                // Unlisted codes still reach reportError, so a subclass sees every code even when
                // no specific message exists.
                message = "Unknown error";
                break;
        }

        reportError(errorCode, message);
    }

    /**
     * Each subclass decides how the code and message reach the caller, because notifyError only
     * supplies the text.
     */
    protected abstract void reportError(int errorCode, String message);
}
